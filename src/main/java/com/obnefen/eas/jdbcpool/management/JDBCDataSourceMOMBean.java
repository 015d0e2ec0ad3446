package com.obnefen.eas.jdbcpool.management;

import java.util.Properties;

/**
 * Management interface of a JDBC data source (j2eeType=JDBCDataSource).
 */
public interface JDBCDataSourceMOMBean extends AbstractJDBCDataSourceMOMBean
{
	public Properties getDataSourceLoaderProperties();

	public Properties getDataSourceProperties();

	public String getCmpTypeMapping();
}
