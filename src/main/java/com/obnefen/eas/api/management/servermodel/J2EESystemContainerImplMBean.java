/*
 * Operations on a system container's managed object: its state and start time, the objects
 * deployed in it, and starting or stopping it, alone or together with what it holds.
 */
package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a system container (j2eeType=J2EESystemContainer).
 */
public interface J2EESystemContainerImplMBean extends J2EEManagedObject {

	/**
	 * Redeclared without RemoteException, so implementations of this method and isEventProvider
	 * cannot throw it.
	 */
	public String getObjectName();

	public boolean isEventProvider();

	public String[] getEventTypes();

	public String[] getDeployedObjects() throws JMException, RemoteException;

	public int getState() throws RemoteException;

	public long getStartTime() throws RemoteException;

	public void start() throws RemoteException, Exception;

	public void startRecursive() throws RemoteException, Exception;

	public void stop() throws RemoteException, Exception;
}
