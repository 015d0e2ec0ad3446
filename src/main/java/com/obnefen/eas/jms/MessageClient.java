/*
 * Remote callback that hands a collection of messages to a client for a named consumer.
 */
package com.obnefen.eas.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.jms.JMSException;

public interface MessageClient extends Remote
{
	public void consumeMessages (String consumer_id, Collection messages)
		throws JMSException, RemoteException;
}
