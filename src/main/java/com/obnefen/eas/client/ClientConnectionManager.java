package com.obnefen.eas.client;

/**
 * When messages are checked for, connectionstrategies should use and set the
 * availability of the server to the ConnectionManager
 * who in return can notify interested parties of changes to connection availability.
 */
public interface ClientConnectionManager {

	/** Sets whether the connection to the server can currently be established */
	public void setServerCurrentlyAvailable (boolean isServerCurrentlyAvailable);
	
	/** Returns whether the server is currently available */
	public boolean isServerCurrentlyAvailable ();
}
