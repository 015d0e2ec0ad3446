package com.obnefen.eas.jdbcpool.management;

/**
 * Management interface of a connection pool on a JDBC data source (j2eeType=JDBCPooledDataSource).
 */
public interface JDBCPooledDataSourceMOMBean extends AbstractJDBCDataSourceMOMBean
{
	public String getDataSourceJndiName();

	public int getMaxConnections();

	public int getConnectionTestInterval();

	public String getConnectionTestStatement();

	public int getUsedPooledConnections();

	public int getFreePooledConnections();
}
