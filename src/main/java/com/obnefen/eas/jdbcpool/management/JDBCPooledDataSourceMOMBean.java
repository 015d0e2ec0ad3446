package com.obnefen.eas.jdbcpool.management;

import javax.management.j2ee.statistics.Stats;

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

	public Stats getStats();
}
