/*
 * JMS exception for a client reported as disconnected, keeping its client ID for getClientID and
 * the message text.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

public class ClientDisconnectedException extends JMSException
{
	String clientID;

	public ClientDisconnectedException (String clientID)
	{
		super ("client "+clientID+" seems disconnected");
		this.clientID = clientID;
	}

	public String getClientID()
	{
		return clientID;
	}
	
}
