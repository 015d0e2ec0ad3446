package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of the domain (j2eeType=J2EEDomain).
 */
public interface J2EEDomainMOMBean extends J2EEManagedObject
{
	/**
	 * Object names of the domain's servers known to this MBean server.
	 */
	public String[] getServers() throws JMException, RemoteException;

	/**
	 * Object names of the domain's clusters known to this MBean server.
	 */
	public String[] getClusters() throws JMException, RemoteException;

	/**
	 * Adds a cluster running the system container systemName to the domain.
	 */
	public void createCluster(String clusterName, String description, String systemName, Integer replicationLevel)
		throws JMException, RemoteException;
}
