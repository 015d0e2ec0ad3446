package com.obnefen.rmi.impl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the RMI-IIOP call tests.
 */
public interface Greeter extends Remote
{
    /** Returns the node with every name upper-cased, the graph's sharing kept. */
    Node upper(Node node) throws RemoteException;

    /** Throws NoSuchObjectException for "gone", TransactionRequiredException for "tx", else Refused. */
    void refuse(String reason) throws RemoteException;

    /** The length of s; Empty for an empty s. */
    int length(String s) throws RemoteException, Empty;
}
