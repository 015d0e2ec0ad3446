/*
 * Declares the RMI operations a client calls on the message server: getting a client id,
 * connecting with credentials and a MessageClient, creating, closing and removing topic
 * subscriptions by id, and submitting messages and acknowledgement ids together through perform.
 * Every method can throw RemoteException, as RMI requires, as well as JMSException.
 */
package com.obnefen.eas.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface MessageServer extends Remote
{
	/**
	 * These are the values for the flag argument of perform.
	 */
	public static final int PERFORM_NONE = 0;
	public static final int PERFORM_PREPARE = 1;
	public static final int PERFORM_COMMIT = 2;

	public String createUniqueClientID() throws JMSException, RemoteException;

	public void connect(String clientId, String username, String password,
			MessageClient client) throws JMSException, RemoteException;

	public void disconnect(String clientId) throws JMSException,
			RemoteException;

	public void createSubscription(String clientId, String subscriptionId,
			String topic, boolean durable, String selector, boolean active)
			throws JMSException, RemoteException;

	public void closeSubscription(String clientId, String subscriptionID)
			throws JMSException, RemoteException;

	public void unsubscribe(String clientId, String subscriptionId)
			throws JMSException, RemoteException;

	public void perform(String clientId, JMSWireMessage[] messages,
			long[] acks, int flag) throws JMSException,
			RemoteException;
}
