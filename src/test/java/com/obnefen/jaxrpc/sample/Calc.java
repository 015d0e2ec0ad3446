package com.obnefen.jaxrpc.sample;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Service endpoint interface the web service tests publish and call.
 */
public interface Calc extends Remote {

    int add(int a, int b) throws RemoteException;

    String echo(String s) throws RemoteException;

    Point move(Point p, int dx) throws RemoteException;

    int[] twice(int[] v) throws RemoteException;

    Values values(Values v) throws RemoteException;

    void fail(String message) throws RemoteException;
}
