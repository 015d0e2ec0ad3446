/*
 * Remote key-value store interface with per-entry time-to-live, a map view and named subspaces
 * that are themselves ReplicaSpaces. Communication failures surface as
 * ReplicaSpaceCommunicationException, a RemoteException subtype, and the subspace methods also
 * declare IllegalArgumentException.
 */
package com.obnefen.eas.api.cluster;

import com.obnefen.eas.api.serverbus.ServerBusService;

import java.rmi.RemoteException;
import java.util.Map;

public interface ReplicaSpace extends ServerBusService {

	void put(Object key, Object value, long ttl) throws ReplicaSpaceCommunicationException,
			RemoteException;

	Object get(Object key) throws ReplicaSpaceCommunicationException, RemoteException;

	Object remove(Object key) throws ReplicaSpaceCommunicationException, RemoteException;

	Map asMap() throws ReplicaSpaceCommunicationException, RemoteException;

	void createSubspace(String name) throws ReplicaSpaceCommunicationException,
			IllegalArgumentException, RemoteException;

	void removeSubspace(String name) throws ReplicaSpaceCommunicationException,
			IllegalArgumentException, RemoteException;

	ReplicaSpace getSubspace(String name) throws ReplicaSpaceCommunicationException,
			IllegalArgumentException, RemoteException;

	/**
	 * Unlike the data methods, this one and setPlannedFailoverState declare no checked exceptions;
	 * this one returns a boolean.
	 */
	boolean copyTo(ReplicaSpace destination);

	void setPlannedFailoverState(boolean value);

}
