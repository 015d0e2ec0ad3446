package com.obnefen.eas.util.management;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.management.Notification;

/**
 * A notification listener in a client, called by the server over RMI.
 */
public interface RemoteNotificationListener extends Remote {

	/**
	 * @param handback the handle under which the listener was registered
	 */
	public void handleNotification(Notification notification, Object handback) throws RemoteException;
}
