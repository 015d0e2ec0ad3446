/*
 * Presents a JDBC Driver and connection URL as an XADataSource. The constructor loads and
 * registers the driver, then keeps a Properties object whose entries serve both as connection
 * settings and as the values behind the bean-style getters and setters. Each getXAConnection call
 * clones those properties into a new PropertyPool and wraps it in an XAConnectionWrap, so setter
 * calls affect only XA connections obtained afterwards. Log writer and login timeout are
 * DriverManager's own, shared by the whole JVM.
 */
package com.obnefen.eas.xawrap;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.apache.log4j.Category;

/**
 * wraps the java.sql.Driver model to be XADataSource compatible.
 * 
 */
public class DriverXAWrapper implements XADataSource {
	/**
	 * Log4j category, assigned in the static block at the end of the class, which runs before any
	 * constructor.
	 */
	static Category log;
	private String driverName, connectionUrl;
	/**
	 * Holds the caller's Properties object itself, not a copy; user and password entries are added
	 * to it when absent.
	 */
	private Properties properties;

	/**
	 * initializes an XADataSource for a java.sql.Driver based backend. The
	 * driverName should be the name of a java.sql.Driver derived class name.
	 * 
	 * @throws ClassNotFoundException
	 */
	public DriverXAWrapper(String driverName, String connectionUrl,
			Properties props) throws ClassNotFoundException {
		if (log.isDebugEnabled())
			log.debug("new DriverXAWrapper");
		this.driverName = driverName;
		this.connectionUrl = connectionUrl;
		initProperties(props);
		// make sure the java.sql.Driver is loaded
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Class driverClass = null;
		try {
			driverClass = cl.loadClass(driverName);
		} catch (ClassNotFoundException ex) {
			// fall back to Class.forName below
			driverClass = null;
		}
		if (driverClass == null)
			driverClass = Class.forName(driverName);
		// Registering a fresh instance lets DriverManager.getConnection find the driver; a failure
		// to instantiate or register is only logged, so construction still succeeds.
		try {
			Driver driver = (Driver) driverClass.newInstance();
			DriverManager.registerDriver(driver);
		} catch (Exception ex) {
			log.error("<init>", ex);
		}
	}

	/**
	 * initializes an XADataSource without extra connection properties. This is
	 * equivalent to DriverXAWrapper(driverName, connectionUrl, new Properties());
	 * 
	 * @throws ClassNotFoundException
	 */
	public DriverXAWrapper(String driverName, String connectionUrl)
			throws ClassNotFoundException {
		this(driverName, connectionUrl, new Properties());
	}

	private void initProperties(Properties properties) {
		this.properties = properties;
		// Empty-string defaults make sure user and password entries exist for
		// DriverManager.getConnection; values already present are kept.
		if (!properties.containsKey("user"))
			properties.setProperty("user", "");
		if (!properties.containsKey("password"))
			properties.setProperty("password", "");
	}

	/**
	 * Idle connections for one set of properties, owned by the single XAConnectionWrap created
	 * with it.
	 */
	class PropertyPool implements PhysicalPool {
		Properties props;

		PropertyPool(Properties props) {
			this.props = props;
		}

		ArrayList pool = new ArrayList();

		/**
		 * Hands out the last released connection or opens a new one with auto-commit off. When
		 * defaultCatalog is set it is applied on every get, so a catalog switched by an earlier
		 * user of a reused connection is set back.
		 */
		public synchronized Connection get() throws SQLException {
			if (log.isDebugEnabled())
				log.debug("DriverXAWrapper$PropertyPool.get");
			Connection con;
			if (pool.size() == 0) {
				con = DriverManager.getConnection(connectionUrl, props);
				con.setAutoCommit(false);
			} else {
				con = (Connection) pool.remove(pool.size() - 1);
			}
			String defaultCatalog = props.getProperty("defaultCatalog");
			if (defaultCatalog != null)
				con.setCatalog(defaultCatalog);
			return con;
		}

		public synchronized void release(Connection sub) {
			if (log.isDebugEnabled())
				log.debug("DriverXAWrapper$PropertyPool.release");
			pool.add(sub);
		}
	}

	public XAConnection getXAConnection() throws SQLException {
		if (log.isDebugEnabled())
			log.debug("DriverXAWrapper.getXAConnection");
		// The clone keeps this pool's settings fixed even if setters on the wrapper change the
		// shared properties later.
		PhysicalPool pool = new PropertyPool((Properties) properties.clone());
		return new XAConnectionWrap(pool);
	}

	public XAConnection getXAConnection(String user, String password)
			throws SQLException {
		if (log.isDebugEnabled())
			log.debug("DriverXAWrapper.getXAConnection (user, pass)");
		Properties prop = (Properties) properties.clone();
		// Overrides go into the clone only; Properties rejects a null user or password with
		// NullPointerException.
		prop.setProperty("user", user);
		prop.setProperty("password", password);
		PhysicalPool pool = new PropertyPool(prop);
		return new XAConnectionWrap(pool);
	}

	/**
	 * These four use DriverManager's static state, so a change here applies to every driver in the
	 * JVM.
	 */
	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter(out);

	}

	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	/**
	 * DriverManager logs to its log writer, not to java.util.logging.
	 */
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("no java.util.logging logger");
	}

	public String getDatabaseName() throws SQLException {
		// Property getters return null for keys never set; setters write into the shared
		// Properties, which only XA connections obtained later see.
		return properties.getProperty("databaseName");
	}

	public void setDatabaseName(String name) throws SQLException {
		properties.setProperty("databaseName", name);
	}

	public String getDescription() throws SQLException {
		return properties.getProperty("description");
	}

	public void setDescription(String description) throws SQLException {
		properties.setProperty("description", description);
	}

	public String getPassword() throws SQLException {
		return properties.getProperty("password");
	}

	public void setPassword(String password) throws SQLException {
		properties.setProperty("password", password);
	}

	public String getNetworkProtocol() throws SQLException {
		return properties.getProperty("networkProtocol");
	}

	public void setNetworkProtocol(String name) throws SQLException {
		properties.setProperty("networkProtocol", name);
	}

	public String getPortNumber() throws SQLException {
		return properties.getProperty("portNumber");
	}

	public void setPortNumber(String port) throws SQLException {
		properties.setProperty("portNumber", port);
	}

	public String getRoleName() throws SQLException {
		// roleName and user read and write the same "user" entry.
		return properties.getProperty("user");
	}

	public void setRoleName(String name) throws SQLException {
		properties.setProperty("user", name);
	}

	public String getUser() throws SQLException {
		return properties.getProperty("user");
	}

	public void setUser(String name) throws SQLException {
		properties.setProperty("user", name);
	}

	public String getServerName() throws SQLException {
		return properties.getProperty("serverName");
	}

	public void setServerName(String name) throws SQLException {
		properties.setProperty("serverName", name);
	}

	public String getDefaultCatalog() throws SQLException {
		// Read by PropertyPool.get each time it hands out a connection.
		return properties.getProperty("defaultCatalog");
	}

	public void setDefaultCatalog(String catalog) throws SQLException {
		properties.setProperty("defaultCatalog", catalog);
	}

	static Class wrapperClass;

	static {
		// wrapperClass is still null here, so the class is always looked up by name, and that name
		// keys the log4j category.
		Class tmp = wrapperClass;
		if (tmp == null) {
			try {
				tmp = Class.forName("com.obnefen.eas.xawrap.DriverXAWrapper");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			wrapperClass = tmp;
		}
		log = Category.getInstance(tmp.getName());
	}

}
