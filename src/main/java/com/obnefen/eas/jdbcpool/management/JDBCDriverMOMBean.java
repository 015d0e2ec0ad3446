package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of a known JDBC driver class (j2eeType=JDBCDriver).
 */
public interface JDBCDriverMOMBean extends J2EEManagedObject
{
	public String getDescription();

	public String getDriverClassname();
}
