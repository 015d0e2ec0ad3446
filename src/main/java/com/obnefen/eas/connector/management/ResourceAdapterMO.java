/*
 * Keeps the Connector metamodel of one resource adapter next to its managed object. The
 * constructor hands the MBean server and object name to J2EEResourceImpl, whose constructor
 * declares the MBean registration exceptions.
 */
package com.obnefen.eas.connector.management;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.metamodel.Connector;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of one resource adapter (RAR) of a connector resource.
 */
public class ResourceAdapterMO extends J2EEResourceImpl implements ResourceAdapterMOMBean {

	/**
	 * Transient, so a serialized copy of this object comes back with a null connector.
	 */
	protected transient Connector connector;

	public ResourceAdapterMO(MBeanServer mbeanServer, ObjectName objectName, Connector connector)
			throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException,
			RemoteException {
		super(mbeanServer, objectName);
		this.connector = connector;
	}
}
