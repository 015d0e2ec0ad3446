package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of the domain.
 */
public class J2EEDomainMO extends AbstractJ2EEManagedObject implements J2EEDomainMOMBean
{
	public J2EEDomainMO(MBeanServer mbeanServer, ObjectName objectName)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
	}

	public String[] getServers() throws JMException, RemoteException
	{
		return collectObjectNames("j2eeType=J2EEServer,*");
	}

	public String[] getClusters() throws JMException, RemoteException
	{
		return collectObjectNames("j2eeType=Cluster,*");
	}
}
