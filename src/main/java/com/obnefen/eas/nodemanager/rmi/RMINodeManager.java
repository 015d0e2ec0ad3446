/*
 * Remote interface through which a client starts, stops and kills a server instance by name, lists
 * servers and running servers, and calls a test method; every call can fail with RemoteException.
 */
package com.obnefen.eas.nodemanager.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMINodeManager extends Remote {
	public boolean start(String easInstance) throws RemoteException;
	public boolean stop(String easInstance) throws RemoteException;
	public boolean kill(String easInstance) throws RemoteException;
	public String[] servers() throws RemoteException;
	public String[] runningServers() throws RemoteException;
	public String test() throws RemoteException;
}
