package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Base of the managed objects of the server's resources (JTA, JDBC, HTTP, thread pools...).
 */
public abstract class J2EEResourceImpl extends AbstractJ2EEManagedObject {

	public J2EEResourceImpl(MBeanServer mbeanServer, ObjectName objectName)
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
		super(mbeanServer, objectName);
	}

	/**
	 * Neither exports nor registers; exportAndRegisterWithMBeanServer does both later.
	 */
	protected J2EEResourceImpl() throws RemoteException {
		super();
	}
}
