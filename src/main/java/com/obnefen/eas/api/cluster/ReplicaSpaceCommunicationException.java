/*
 * Checked RemoteException subtype that carries only a message, declared by ReplicaSpace methods.
 */
package com.obnefen.eas.api.cluster;

import java.rmi.RemoteException;

public class ReplicaSpaceCommunicationException extends RemoteException {

	public ReplicaSpaceCommunicationException(String message) {
		super(message);
	}

}
