package com.obnefen.jaxrpc.sample;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Service endpoint interface whose bean refers to its own type.
 */
public interface Chain extends Remote {

    Node first(Node node) throws RemoteException;
}
