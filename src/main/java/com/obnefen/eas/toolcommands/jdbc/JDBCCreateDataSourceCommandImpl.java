/*
 * Builds two property sets and sends them, through the management EJB, to the server's JDBC
 * resource MBean in one createJdbcDataSource call. The setters fill the fields, validate checks
 * the values the call depends on, and execute then builds the ObjectName and both Properties
 * objects and invokes the operation. Pool settings and driver properties are optional. They go
 * over as the strings the caller gave, or as entries copied into a new Properties, and nothing
 * here parses them.
 */
package com.obnefen.eas.toolcommands.jdbc;

import com.obnefen.eas.api.tools.JDBCCreateDataSourceCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * Creates a JDBC data source on the server's JDBC resource (createJdbcDataSource): the driver
 * class and the pool parameters go to the data source loader, the connect URL, the database user
 * and password and the driver properties to the data source.
 */
public class JDBCCreateDataSourceCommandImpl extends AbstractManagementCommand
		implements JDBCCreateDataSourceCommand {

	protected String cmpTypeMapping;
	protected String connectUrl;
	protected String description;
	protected String driverClassname;
	protected String jndiName;
	protected String databasePassword;
	protected String resourceName;
	protected String databaseUsername;
	/**
	 * Starts empty rather than null, so execute can copy it without a check; replacing it with
	 * null through setDriverProperties makes putAll throw a NullPointerException.
	 */
	protected Properties driverProperties = new Properties();
	/**
	 * Pool settings are kept as the caller's text and sent only when set, so an unset one is
	 * simply absent from the loader properties.
	 */
	protected String maxConnections;
	protected String idleTime;
	protected String timeToLive;
	protected String preparedStatementCacheSize;

	public void execute() throws Exception {
		// For domain "d" and server "s" this names d:j2eeType=JDBCResource,name=JDBC,J2EEServer=s.
		ObjectName oname = new ObjectName(getDomainName() +
				":j2eeType=JDBCResource,name=JDBC,J2EEServer=" + getServerName());

		Properties loaderProperties = new Properties();
		loaderProperties.setProperty("obnefen.loaderClassname", "com.obnefen.eas.jdbcpool.GenericDataSourceLoader");
		// The driver class must be non-null here, because Properties rejects a null value with a
		// NullPointerException; validate ensures it.
		loaderProperties.setProperty("class", getDriverClassname());
		// Each of these null checks is needed for the same reason: setProperty throws on a null
		// value.
		if (maxConnections != null) loaderProperties.setProperty("ddh.max_connections", maxConnections);
		if (idleTime != null) loaderProperties.setProperty("ddh.idle_time", idleTime);
		if (timeToLive != null) loaderProperties.setProperty("ddh.time_to_live", timeToLive);
		if (preparedStatementCacheSize != null) loaderProperties.setProperty("ddh.prepared_statement_cache_size", preparedStatementCacheSize);

		Properties dataSourceProperties = new Properties();
		// Driver properties are copied first, so a "url", "user" or "password" entry among them is
		// overwritten by the explicit values set below.
		dataSourceProperties.putAll(getDriverProperties());
		dataSourceProperties.setProperty("url", getConnectUrl());
		// User and password are optional; without them the data source properties hold no such
		// keys.
		if (getDatabaseUsername() != null) dataSourceProperties.setProperty("user", getDatabaseUsername());
		if (getDatabasePassword() != null) dataSourceProperties.setProperty("password", getDatabasePassword());

		// The signature array must match the argument array entry for entry so JMX can resolve the
		// operation; a null description or CMP type mapping is passed on as null.
		getManagementEJB().invoke(oname,
				"createJdbcDataSource",
				new Object[] { getResourceName(), getDescription(), getJndiName(),
							   loaderProperties, dataSourceProperties, getCmpTypeMapping() },
				new String[] { String.class.getName(),
							   String.class.getName(),
							   String.class.getName(),
							   Properties.class.getName(),
							   Properties.class.getName(),
							   String.class.getName() });
	}

	/**
	 * Checks run in order and stop at the first failure, which is logged; the URL and driver class
	 * are required because execute puts them into Properties, which accepts no null value.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}
		if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		if (getResourceName() == null || getResourceName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		if (getJndiName() == null || getJndiName().length() == 0) {
			commandLog.error("JNDI name not specified");
			return false;
		}
		if (getDriverClassname() == null || getDriverClassname().length() == 0) {
			commandLog.error("Driver class not specified");
			return false;
		}
		if (getConnectUrl() == null || getConnectUrl().length() == 0) {
			commandLog.error("Connection URL not specified");
			return false;
		}
		return true;
	}

	public String getCmpTypeMapping() {
		return cmpTypeMapping;
	}

	public void setCmpTypeMapping(String str) {
		cmpTypeMapping = str;
	}

	public String getConnectUrl() {
		return connectUrl;
	}

	public void setConnectUrl(String str) {
		connectUrl = str;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String str) {
		description = str;
	}

	public String getDriverClassname() {
		return driverClassname;
	}

	public void setDriverClassname(String str) {
		driverClassname = str;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String str) {
		jndiName = str;
	}

	public String getDatabasePassword() {
		return databasePassword;
	}

	public void setDatabasePassword(String password) {
		databasePassword = password;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String str) {
		resourceName = str;
	}

	public String getDatabaseUsername() {
		return databaseUsername;
	}

	public void setDatabaseUsername(String username) {
		databaseUsername = username;
	}

	public Properties getDriverProperties() {
		return driverProperties;
	}

	public void setDriverProperties(Properties props) {
		driverProperties = props;
	}

	public void setMaxConnections(String str) {
		maxConnections = str;
	}

	public void setIdleTime(String str) {
		idleTime = str;
	}

	public void setTimeToLive(String str) {
		timeToLive = str;
	}

	public void setPreparedStatementCacheSize(String str) {
		preparedStatementCacheSize = str;
	}
}
