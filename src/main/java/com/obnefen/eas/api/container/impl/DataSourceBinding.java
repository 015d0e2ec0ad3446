/*
 * Stands in for a DataSource bound under resource_name, looking up the real one through JNDI on
 * first use and caching it. Connection requests add the configured user and password when
 * containerAuth is set, and the other DataSource methods are forwarded unchanged. When the system
 * property obnefen.jdbcpool.server_principal_overrides_app is true, which is the default, a role
 * name configured on the real data source replaces the component's credentials during that first
 * lookup.
 */
package com.obnefen.eas.api.container.impl;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Delegating connection factory proxy implemented specifically
 * for the container runtime.
 */
public class DataSourceBinding implements DataSource {
    static Category log = Category.getInstance(DataSourceBinding.class.getName());

    private static boolean SERVER_PRINCIPAL_OVERRIDES_APP;

    String resource_name;
    String resource_user;
    String resource_pass;
    TransactionManager resource_manager;
    boolean containerAuth;
    /**
     * Cached target of the lookup; null until ds() first succeeds.
     */
    DataSource ds;

    static {
        String overrides = System.getProperty(
                "obnefen.jdbcpool.server_principal_overrides_app",
                "true");

        // Any value other than true, ignoring case, turns the override off; an absent property
        // counts as true.
        SERVER_PRINCIPAL_OVERRIDES_APP = "true".equalsIgnoreCase(overrides);
    }

    public DataSourceBinding(String name,
                             TransactionManager manager,
                             String user,
                             String pass,
                             boolean containerAuth) {
        resource_manager = manager;
        resource_name = name;
        resource_user = user;
        resource_pass = pass;
        this.containerAuth = containerAuth;
    }

    public Connection getConnection()
            throws SQLException {
        DataSource ds = ds();
        // ds() has already run at this point, so the stored credentials read here may have been
        // nulled by the role override.
        if (containerAuth)
            return ds.getConnection(resource_user, resource_pass);
        return ds.getConnection();
    }

    public Connection getConnection(String user, String pass)
            throws SQLException {
        DataSource ds = ds();
        // Caller credentials win unless containerAuth is set and no user was given; for example,
        // getConnection(null, null) with containerAuth uses the stored pair.
        if (containerAuth && user == null)
            return ds.getConnection(resource_user, resource_pass);
        return ds.getConnection(user, pass);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return ds().getLogWriter();
    }

    public int getLoginTimeout() throws SQLException {
        return ds().getLoginTimeout();
    }

    public void setLogWriter(PrintWriter pw) throws SQLException {
        ds().setLogWriter(pw);
    }

    public void setLoginTimeout(int val) throws SQLException {
        ds().setLoginTimeout(val);
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        // Not forwarded; this proxy always reports the feature as unsupported.
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    public Object unwrap(Class iface) throws SQLException {
        return ds().unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return ds().isWrapperFor(iface);
    }

    /**
     * The lookup is synchronized. Concurrent first calls wait until the data source is looked up
     * and the override check has finished.
     */
    private synchronized DataSource ds() throws SQLException {
        // NOTE: This call must be synchronized or
        //       an alternative double checked pattern
        //       must be added.
        if (ds != null)
            return ds;


        try {
            InitialContext ctx = new InitialContext();
            // ds is assigned before the role check, so an error below still leaves a cached data
            // source.
            ds = (DataSource) ctx.lookup(resource_name);


            if (SERVER_PRINCIPAL_OVERRIDES_APP && resource_user != null) {
                // Reflection lets any data source class take part; if it has no getRoleName
                // method, the general catch below logs a warning and the plain lookup result is
                // returned.
                Method getRoleName = ds.getClass().getMethod("getRoleName");

                String user = (String) getRoleName.invoke(ds);

                // A non-empty role name means the data source supplies its own principal, so the
                // stored credentials are dropped for every later call.
                if (user != null && user.length() > 0) {


                    if (log.isDebugEnabled()) {
                        StringBuffer msg = new StringBuffer();

                        msg.append("DataSource configured principal ")
                                .append("\"")
                                .append(user)
                                .append("\" ")
                                .append("overrides component provided principal ")
                                .append("\"")
                                .append(resource_user)
                                .append("\"");

                        log.debug(msg.toString());
                    }

                    // Null out user & pass so we don't use it in the ds.getConnection(...) methods
                    resource_user = resource_pass = null;
                }
            }
        }
        catch (NamingException ex) {
            log.error("cannot lookup resource", ex);

            // Naming failures are rethrown as SQLException with the NamingException as cause; ds
            // stays null, so the next call retries the lookup.
            SQLException e = new SQLException("cannot lookup " + resource_name);

            e.initCause(ex);

            throw e;
        }
        catch (Exception e) {
            log.warn("Could not get DataSource user/password");
        }

        return ds;
    }
}
