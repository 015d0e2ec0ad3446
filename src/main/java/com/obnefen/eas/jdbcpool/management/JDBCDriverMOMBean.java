package com.obnefen.eas.jdbcpool.management;

/**
 * Management interface of a known JDBC driver class (j2eeType=JDBCDriver).
 */
public interface JDBCDriverMOMBean
{
	public String getDescription();

	public String getDriverClassname();
}
