package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a cluster of the domain (j2eeType=Cluster): the system container its
 * servers run clustered.
 */
public interface ClusterMOMBean extends J2EEManagedObject
{
	public String getSystemContainerName() throws RemoteException;

	public String getDescription() throws RemoteException;

	public Integer getReplicationLevel() throws RemoteException;

	/**
	 * Removes the cluster from the domain's configuration and unregisters this object.
	 */
	public void destroy() throws JMException, RemoteException;
}
