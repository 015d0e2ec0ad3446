/*
 * Holds a read-only record of one JDBC driver class for management. The description and class name
 * passed to the constructor are returned unchanged by its getters, and nothing is read from or
 * written to preferences.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * A JDBC Driver, DataSource or XADataSource class known to the server. Registered on creation.
 */
public class JDBCDriverMO extends AbstractJ2EEManagedObject implements JDBCDriverMOMBean
{
	String description;

	/**
	 * Only the class name is kept; the class itself is not loaded here.
	 */
	String driverClassname;

	public JDBCDriverMO(MBeanServer mserver, ObjectName objectName, String description, String driverClassname) throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mserver, objectName);

		this.description = description;
		this.driverClassname = driverClassname;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDriverClassname()
	{
		return driverClassname;
	}
}
