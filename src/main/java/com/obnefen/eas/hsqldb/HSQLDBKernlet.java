/*
 * Runs an HSQLDB network server inside the application server from kernlet start to stop.
 * doConfigure loads the enabled flag, port and address from preferences into fields, and doStart
 * reads those fields. doStart registers the management object first, then, only when enabled,
 * creates the database directory, configures the Server and fails the start if it is not online.
 * doStop writes the database out with a SQL SHUTDOWN, stops the Server and, in a finally block,
 * unregisters the management object. The setters update both the fields and the stored
 * preferences, so the running server only sees a change after the next start.
 */
package com.obnefen.eas.hsqldb;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.log4j.Category;
import org.hsqldb.Server;
import org.hsqldb.ServerConstants;
import org.hsqldb.jdbcDriver;

/**
 * The embedded database (kernlet "EmbeddedDB"): an HSQLDB server on the port and address of its
 * preferences ("port", "address", "enabled"), serving the database in the directory "hsqldb" of
 * the server directory under the default name, so that jdbc:hsqldb:hsql://host[:port] reaches it.
 * Managed through HSQLDBMO; a changed port, address or enabled flag takes effect at the next
 * start.
 */
public class HSQLDBKernlet extends AbstractEASKernlet
{
    static final Category log = Category.getInstance(HSQLDBKernlet.class);

    /**
     * Defaults used when the preferences lack the key; address stays null unless configured, and
     * the server is then given no address of its own.
     */
    protected boolean enabled = true;
    protected int port = ServerConstants.SC_DEFAULT_HSQL_SERVER_PORT;
    protected String address;

    /**
     * Null while stopped, while disabled, or after a failed start, which is what lets doStop skip
     * the shutdown.
     */
    protected Server server;
    protected HSQLDBMO managedObject;

    public HSQLDBKernlet()
    {
        setRunLevel(3);
        setName("EmbeddedDB");
    }

    protected void doConfigure()
    {
        // Each read falls back to the current field value, so the initializers above are the
        // defaults.
        enabled = preferences.getBoolean("enabled", enabled);
        port = preferences.getInt("port", port);
        address = preferences.get("address", address);
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();

        try
        {
            J2EEManagementService mgmtService = getJ2EEManagementService();
            // Created before the enabled check, so the database can still be managed and
            // re-enabled while it is not running; a failure here is only logged and the database
            // starts anyway.
            managedObject = new HSQLDBMO(mgmtService.getMBeanServer(),
                    new ObjectName(Util.createHSQLDBName(mgmtService.getServerNamePart(), null)), this);
        }
        catch (Exception e)
        {
            log.warn("EmbeddedDB kernlet failed to initialize its management aspect", e);
        }

        if (!enabled)
        {
            log.info("Embedded database is disabled");
            return;
        }

        File dir = new File(com.obnefen.eas.util.Util.getServerDir(), "hsqldb");
        // Creates the directory and its parents if missing.
        dir.mkdirs();

        server = new Server();
        server.setNoSystemExit(true);
        server.setSilent(true);
        server.setPort(port);
        // Both null and empty mean no address is set on the server.
        if (address != null && address.length() > 0)
        {
            server.setAddress(address);
        }
        server.setDatabaseName(0, "");
        server.setDatabasePath(0, new File(dir, "obnefen").getPath());
        server.start();

        // If the server is not online right after start, its error is kept for the exception and
        // the field is cleared, so doStop does not try to shut down a server that never came up.
        if (server.getState() != ServerConstants.SERVER_STATE_ONLINE)
        {
            Throwable error = server.getServerError();
            server = null;
            throw new KernletStartException(this, error, "Embedded database did not start on port " + port);
        }
        log.info("Embedded database started on port " + port);
    }

    protected void doStop() throws KernletStopException
    {
        try
        {
            if (server != null)
            {
                // The server only lets go of its database: it is written out in full when it is
                // closed with SHUTDOWN, here by its default administrator.
                try
                {
                    Properties user = new Properties();
                    user.setProperty("user", "sa");
                    user.setProperty("password", "");
                    Connection c = new jdbcDriver().connect("jdbc:hsqldb:" + server.getDatabasePath(0, true), user);
                    c.createStatement().execute("SHUTDOWN");
                    c.close();
                }
                catch (SQLException e)
                {
                    log.warn("Embedded database could not be shut down", e);
                }
                try
                {
                    // Runs even when the SQL SHUTDOWN failed, so the listener is still stopped.
                    server.shutdown();
                }
                catch (RuntimeException e)
                {
                    // HSQLDB 1.8 closes a connection twice when its client has just gone away
                    log.debug("Embedded database server shutdown", e);
                }
                server = null;
            }
        }
        finally
        {
            try
            {
                // In the finally block, so the management object is unregistered even if closing
                // the server throws.
                if (managedObject != null)
                {
                    managedObject.unregister();
                    managedObject = null;
                }
            }
            catch (Exception e)
            {
                log.warn("EmbeddedDB kernlet failed to unregister its ManagedObject", e);
            }
        }
    }

    public void setPort(int port)
    {
        this.port = port;
        // Without preferences only the field changes; either way the value is used at the next
        // doStart.
        if (preferences != null) preferences.putInt("port", port);
    }

    public int getPort()
    {
        return port;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if (preferences != null) preferences.putBoolean("enabled", enabled);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setAddress(String address)
    {
        this.address = address;
        // A null address removes the key, so doConfigure falls back to no address; any other
        // value, empty included, is stored as given.
        if (preferences != null && address == null) preferences.remove("address");
        else if (preferences != null) preferences.put("address", address);
    }

    public String getAddress()
    {
        return address;
    }
}
