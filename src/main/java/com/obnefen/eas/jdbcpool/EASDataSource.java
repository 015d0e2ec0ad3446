/*
 * Provides a DataSource that stores its pool name and settings but obtains connections from the
 * JdbcPoolKernlet pool registered under that name. The XA-specific getters call ensureParams,
 * which copies matching properties from the pool's XADataSource by reflection once, on the first
 * request. getReference records the constructor settings for JNDI binding, naming
 * EASDataSourceFactory as the object factory.
 */
package com.obnefen.eas.jdbcpool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Provides a DataSource implementation holding parameters specified in the
 * construction, but delegating connection requests to the JDBC pool
 * registered under the data source name. XA specific parameters like
 * server name and port number are read lazily from the pool's XADataSource.
 *
 */
public class EASDataSource implements DataSource, Referenceable, Serializable {
  
  // XA specific parameters
  protected String serverName;
  protected String databaseName;
  protected String dataSourceName;
  protected String description;
  protected String networkProtocol;
  protected String password;
  protected int portNumber;
  protected String roleName;


  protected String xaDataSourceJndiName;
  protected PrintWriter logWriter;
  /**
   * -1 means not set yet; ensureParams then inherits the XADataSource's value.
   */
  protected int loginTimeout = -1;

  protected int maxConnections;
  protected Properties cmpTypeMapping;

  /**
   * Set only after every step of ensureParams has completed, so a failure midway leaves it false
   * and the load is retried on the next call.
   */
  protected boolean paramsLoaded = false;

  // Connection test parameters
  private final String connectionTestStatement;
  private final int connectionTestInterval;

  /**
   * Creates a DataSource corresponding to the given JNDI name.
   * 
   * @param jndiName the JNDI name used by the pool.
   */
  public EASDataSource(String jndiName, String xaDataSourceJndiName, int maxConnections,
      int connectionTestInterval, String connectionTestStatement,
      Properties cmpTypeMapping) {
    
    this.dataSourceName = jndiName;
    this.xaDataSourceJndiName = xaDataSourceJndiName;

    this.maxConnections = maxConnections;
    this.connectionTestInterval = connectionTestInterval;
    
    // Get the connection test statement
    if (connectionTestStatement == null && cmpTypeMapping != null)
      connectionTestStatement = cmpTypeMapping.getProperty("testConnection(0)");

    this.connectionTestStatement = connectionTestStatement;

    this.cmpTypeMapping = cmpTypeMapping;
  }

  public String getServerName()
    throws SQLException {
    ensureParams();
    return this.serverName;
  }

  public String getDatabaseName()
    throws SQLException {
    ensureParams();
    return this.databaseName;
  }

  /**
   * Does not call ensureParams().
   */
  public String getDataSourceName()
  {
    return this.dataSourceName;
  }

  public String getDescription()
    throws SQLException {
    ensureParams();
    return this.description;
  }

  public String getNetworkProtocol()
    throws SQLException {
    ensureParams();
    return this.networkProtocol;
  }

  public String getPassword()
    throws SQLException {
    ensureParams();
    return this.password;
  }

  public int getPortNumber()
    throws SQLException {
    ensureParams();
    return this.portNumber;
  }

  public String getRoleName()
    throws SQLException {
    ensureParams();
    return this.roleName;
  }

  /**
   * If the parameters are not already loaded, initialize them
   * from the XADataSource of the pool.
   */
  protected void ensureParams()
    throws SQLException
    {
      // Each property is read by calling get<Name> on the XADataSource; a null result, whether
      // from a missing getter, a failed call or a null value, leaves the current field untouched.
      if (!this.paramsLoaded) {
        // Get the XA-specific parameters
        Object param;

        param = getXADataSourceProperty("DatabaseName");
        if (param != null)
          this.databaseName = (String) param;

        param = getXADataSourceProperty("Description");
        if (param != null)
          this.description = (String) param;

        param = getXADataSourceProperty("NetworkProtocol");
        if (param != null)
          this.networkProtocol = (String) param;

        param = getXADataSourceProperty("Password");
        if (param != null)
          this.password = (String) param;

        param = getXADataSourceProperty("PortNumber");
        // Assumes the getter returns an Integer; any other type raises ClassCastException here.
        if (param != null)
          this.portNumber = ((Integer) param).intValue();

        param = getXADataSourceProperty("RoleName");
        if (param != null)
          this.roleName = (String) param;
        else {
          // With no role name, the user name is used as the role.
          param = getXADataSourceProperty("User");
          if (param != null)
            this.roleName = (String) param;
        }

        param = getXADataSourceProperty("ServerName");
        if (param != null)
          this.serverName = (String) param;

        // Inherit JDBC-compliant parameters
        if (this.logWriter == null)
          this.logWriter = getXADataSource().getLogWriter();

        if (this.loginTimeout == -1)
          this.loginTimeout = getXADataSource().getLoginTimeout();

        this.paramsLoaded = true;
      }
    }

  protected Object getXADataSourceProperty(String propertyName)
  {
    try {
      XADataSource xaDataSource = getXADataSource();

      // For example DatabaseName becomes a call to getDatabaseName() with no arguments; only
      // public methods are found.
      Method getter = xaDataSource.getClass().getMethod(
          new StringBuffer("get").append(propertyName).toString());

      return getter.invoke(xaDataSource);
    } 
    catch (Exception e) { 
      // Parameter (property) not found on XA data source
      return null; 
    }
  }

  public Connection getConnection()
    throws SQLException {
    return getPool().getConnection();
  }

  public Connection getConnection(String username, String password)
    throws SQLException {
    return getPool().getConnection(username, password);
  }

  protected JdbcPoolKernlet.Pool getPool()
  {
    // Looked up by name on every call, not cached.
    return JdbcPoolKernlet.getPool(this.dataSourceName);
  }

  protected XADataSource getXADataSource()
  {
    return getPool().xaDataSource;
  }

  /** DataSource methods */
  public void setLogWriter(PrintWriter writer)
    throws SQLException {
    // Loading first keeps a later ensureParams from replacing an explicitly set null writer with
    // the XADataSource's.
    ensureParams();
    this.logWriter = writer;
  }

  public PrintWriter getLogWriter()
    throws SQLException {
    ensureParams();
    return this.logWriter;
  }

  public void setLoginTimeout(int seconds)
    throws SQLException {
    ensureParams();
    this.loginTimeout = seconds;
    // Also pushed to the pool's XADataSource, so the setting is not local to this object.
    getXADataSource().setLoginTimeout(this.loginTimeout);
  }

  public int getLoginTimeout()
    throws SQLException {
    ensureParams();
    return this.loginTimeout;
  }

  /** Referenceable interface */
  public Reference getReference()
    throws NamingException {
    Reference ref = new Reference
      (this.getClass().getName(), this.getObjectFactoryClassName(), null);

    ref.add(new StringRefAddr("dataSourceName",
          getDataSourceName()));
    ref.add(new StringRefAddr("xaDataSourceJndiName", this.xaDataSourceJndiName));

    if (this.connectionTestStatement != null)
      ref.add(new StringRefAddr("connectionTestStatement", 
            this.connectionTestStatement));
    
    // Numbers are stored as decimal strings, since StringRefAddr holds only strings.
    ref.add(new StringRefAddr("maxConnections", 
          new StringBuffer().append(this.maxConnections).toString()));

    ref.add(new StringRefAddr("connectionTestInterval", 
          new StringBuffer().append(this.connectionTestInterval).toString()));
    
    return ref;
  }

  /** For Referenceable interface */
  protected String getObjectFactoryClassName()
  {
    // The factory Class is looked up once and cached in a static field; a missing class becomes a
    // NoClassDefFoundError because this method declares no checked exceptions.
    Class cls = factoryClass;
    
    if (cls == null) 
    {
      try {
        cls = Class.forName("com.obnefen.eas.jdbcpool.EASDataSourceFactory");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      factoryClass = cls;
    }
    return cls.getName();
  }    

  static Class factoryClass;

  public Properties getCMPTypeMap()
  {
    return this.cmpTypeMapping;
  }

  // JDBC 4 and later

  public java.util.logging.Logger getParentLogger()
    throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException("no java.util.logging logger");
  }

  public Object unwrap(Class iface)
    throws SQLException {
    if (iface.isInstance(this))
      return this;
    // Wraps nothing, so any other interface is an error.
    throw new SQLException(new StringBuffer("not a wrapper for ").append(iface.getName()).toString());
  }

  public boolean isWrapperFor(Class iface)
    throws SQLException {
    return iface.isInstance(this);
  }
}
