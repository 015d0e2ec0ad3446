package com.obnefen.eas.api.tools;

/**
 * <pre>
 * State: JDBCCreateDataSourceCommand
 *
 * cmpTypeMapping
 * connectUrl
 * description
 * driverClassname
 * jndiName
 * !password 
 * resourceName
 * !userName
 * driverProperties
 * 
 * pooling attributes on a data source <code>dataSourcePoolParameters</code> group - Start
 * 
 * DataSourceLoaderClassName 
 * DataSourceLoaderProperties
 * ddh.max_connections
 * ddh.idle_time
 * ddh.time_to_live
 * ddh.prepared_statement_cache_size 
 *  
 * pooling attributes on a data source <code>dataSourcePoolParameters</code> group - End
 * 
 */
public interface JDBCCreateDataSourceCommand extends ManagementCommand
{
	// getters and setters
	public java.lang.String getCmpTypeMapping();

	public java.lang.String getConnectUrl();

	public java.lang.String getDescription();

	public java.lang.String getDriverClassname();

	public java.lang.String getJndiName();

	/**
	 * Password and username are the fields marked with ! in the class comment.
	 */
	public java.lang.String getDatabasePassword();

	public java.lang.String getResourceName();

	public java.lang.String getDatabaseUsername();

	public void setCmpTypeMapping(java.lang.String str);

	public void setConnectUrl(java.lang.String str);

	public void setDescription(java.lang.String str);

	public void setDriverClassname(java.lang.String str);

	public void setJndiName(java.lang.String str);

	public void setDatabasePassword(java.lang.String password);

	public void setResourceName(java.lang.String str);

	public void setDatabaseUsername(java.lang.String username);

	// props
	public java.util.Properties getDriverProperties();

	/**
	 * Driver properties are passed as a Properties object, so their keys are not checked by this
	 * type.
	 */
	public void setDriverProperties(java.util.Properties props);

	/**
	 * The pool parameters from the class comment are setters only, and take Strings, not numbers.
	 */
	public void setMaxConnections(java.lang.String str);

	public void setIdleTime(java.lang.String str);

	public void setTimeToLive(java.lang.String str);

	public void setPreparedStatementCacheSize(java.lang.String str);
}
