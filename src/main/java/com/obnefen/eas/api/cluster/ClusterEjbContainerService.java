/*
 * Remote service interface that returns descriptors, each pairing an EJB name and a JNDI name with
 * a remote home stub.
 */
package com.obnefen.eas.api.cluster;

import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ClusterEjbContainerService extends ServerBusService {

	/**
	 * Serializable so that an array of descriptors can be returned over RMI.
	 */
	public static class ClusteredHomeObjectDescriptor implements Serializable {
		public String ejbName;
		public String jndiName;
		public Remote homeStub;

		public ClusteredHomeObjectDescriptor(String ejbName, String jndiName, Remote homeStub) {
			this.ejbName = ejbName;
			this.jndiName = jndiName;
			this.homeStub = homeStub;
		}
	}

	ClusteredHomeObjectDescriptor[] getClusteredHomeObjectDescriptors() throws RemoteException;

}
