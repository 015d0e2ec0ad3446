package com.obnefen.eas.api.clientcontainer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The client administration as the application clients call it over RMI-IIOP (bound as
 * "com/obnefen/AppClientAdmin").
 */
public interface ClientAppClientAdministrator extends Remote {

	/**
	 * Registers the poll of the named client and returns the messages for it published since its
	 * previous poll.
	 */
	public Message[] checkForNewMessages(String clientName, boolean isUserActive) throws RemoteException;

	public void disconnectClient(String clientName) throws RemoteException;
}
