package com.obnefen.eas.api.serverbus;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote service that a server publishes on the server bus for the other members of its
 * domain or cluster.
 */
public interface ServerBusService extends Remote {

    /**
     * Name of the server that published the service.
     */
    String getServerName() throws RemoteException;
}
