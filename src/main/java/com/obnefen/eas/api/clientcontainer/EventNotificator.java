package com.obnefen.eas.api.clientcontainer;

/**
 * Given to an application client so it can receive the messages published to it and tell the
 * server that its user is active.
 */
public interface EventNotificator {

	public void iAmActive();

	public void registerListener(ObnefenAppClientMessageListener listener);

	public void unregisterListener(ObnefenAppClientMessageListener listener);

	/**
	 * The name the client is listed and addressed under (the local host name by default).
	 */
	public void setName(String clientName);
}
