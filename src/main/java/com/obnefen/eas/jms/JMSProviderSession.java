/*
 * Remote operations a client performs once connected. These cover sending batches of wire messages
 * with accompanying id arrays, browsing a queue with a selector, and starting or closing queue and
 * topic consumers. Topic consumers may be durable under a subscription name. The client can also
 * unsubscribe, close the session and read its client id, and every call may fail with
 * RemoteException or JMSException.
 */
package com.obnefen.eas.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface JMSProviderSession extends Remote {
    void sendGeneric(JMSWireMessage[] messages, long[] msgIDs, long[] cids)
            throws RemoteException, JMSException;

    JMSWireMessage[] browseQueue(QueueImpl queue, String selector)
            throws RemoteException, JMSException;

    void initiateTopicConsumer(TopicImpl topic, String selector,
            boolean noLocal, boolean durable, String subName)
            throws RemoteException, JMSException;

    void initiateQueueConsumer(QueueImpl queue, String selector,
            String consumerName) throws RemoteException, JMSException;

    void closeQueueConsumer(QueueImpl queue) throws RemoteException,
            JMSException;

    void closeTopicConsumer(String consumerName) throws RemoteException,
            JMSException;

    void unsubscribe(String subscriptionName) throws RemoteException,
            JMSException;

    void close() throws RemoteException, JMSException;

    String getClientID() throws RemoteException, JMSException;
}
