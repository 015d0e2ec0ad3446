/*
 * Exposes a NodeManagerImpl over RMI: every remote call except test goes straight to that local
 * instance and returns its result. main prints the os.name property and calls run, which creates a
 * registry on the port from system property nodemanager.port (default 1099), binds this object as
 * nodemanager, then blocks the calling thread in wait.
 */
package com.obnefen.eas.nodemanager.rmi;

import com.obnefen.eas.nodemanager.NodeManager;
import com.obnefen.eas.nodemanager.NodeManagerImpl;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RmiNodeManagerImpl extends UnicastRemoteObject implements RMINodeManager {
	/**
	 * The single local instance that every delegated remote call reaches.
	 */
	protected NodeManager nodeManager = new NodeManagerImpl();

	public RmiNodeManagerImpl() throws RemoteException { super(); }
		
	public boolean start(String easInstance) {
		return nodeManager.start(easInstance);
	}
	public boolean stop(String easInstance) {
		return nodeManager.stop(easInstance);
	}
	public boolean kill(String easInstance) {
		return nodeManager.kill(easInstance);
	}
	public String[] servers() {
		return nodeManager.servers();
	}
	public String[] runningServers() {
		return nodeManager.runningServers();
	}	
	public static void main(String[] args) throws RemoteException {
		RmiNodeManagerImpl rmiNM = new RmiNodeManagerImpl();
		String osName = System.getProperty("os.name");
		System.out.println("Os.name:"+osName);
		rmiNM.run();
	}
	
	
 	public String test() {
		System.out.println("test");
		return "test";
	}	
	
	protected synchronized void run() {
		Registry registry = null;
		try {
			// A failure to create the registry or to bind the name exits with status 1;
			// AlreadyBoundException means the name is already taken in this registry.
			registry = LocateRegistry.createRegistry(Integer.getInteger("nodemanager.port", 1099).intValue());
			registry.bind("nodemanager", this);
		} catch(RemoteException re) {
			re.printStackTrace();
			System.exit(1);
		} catch (AlreadyBoundException abe) {
			abe.printStackTrace();
			System.exit(1);
		}
		try {
			// wait needs the object's monitor, which the synchronized run holds; an interrupt ends
			// the wait and run returns.
			this.wait();
		} catch(InterruptedException ie) {
		
		}
	}	
	
}
