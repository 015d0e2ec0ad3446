/*
 * Exposes the kernlet's client listing and message publishing as a JMX managed object. The
 * constructor hands the MBean server and object name to its superclass and declares the JMX
 * registration exceptions. Each method forwards to the owning kernlet, which in turn forwards to
 * its AppClientAdministrator.
 */
package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class AppClientAdminKernletMO extends AbstractJ2EEManagedObject implements AppClientAdminKernletMOMBean {

	private final AppClientAdminKernlet owner;
	
	public AppClientAdminKernletMO(MBeanServer server, ObjectName on, AppClientAdminKernlet owner) 
		throws NotCompliantMBeanException,InstanceAlreadyExistsException,MBeanRegistrationException,RemoteException 
	{
		super(server, on);
		this.owner = owner;
	}

	public ApplicationClientStat[] listClients() {
		return owner.listClients();
	}
	
	public void publishMessage(Message message) {
		owner.publishMessage(message);
	}
	
}
