package com.obnefen.eas.client;

import com.obnefen.eas.api.clientcontainer.Message;

/**
 * A Strategy is used for checking with the server for new messages and further more to set the
 * server availability.
 */
public interface ConnectionStrategy {
	
	/** Called by messagepolling thread at a regular interval */
	public Message[] checkForNewMessages(String clientName, boolean clientIsActive);
	
	/** Called if client changes its name. OldClientName should be unregistered from receiving messages */
	public void disconnectClient (String oldClientName);

	/** All connection strategies must implement this to be able to set the servers availability */
	public void setConnectionManager (ClientConnectionManager clientConnectionManager);
	
}
