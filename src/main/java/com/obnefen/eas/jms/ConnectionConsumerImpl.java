/*
 * Delivers messages for a destination to a pool of server sessions. Messages arrive one by one
 * through enqueueMessage into a queue; finishedMessageBatch then hands this consumer to the
 * connection as pending, and consumeMessages drains the queue, giving each server session up to
 * maxMessages messages before starting it. Sessions acknowledge through an inner target that
 * refuses once the consumer is closed. The constructor registers the consumer with the connection
 * and close unregisters it.
 */
package com.obnefen.eas.jms;

import com.obnefen.util.PriorityQueue;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import org.apache.log4j.Category;

class ConnectionConsumerImpl extends InternalMessageConsumer implements ConnectionConsumer
{
	private static Category log = 
	Category.getInstance (ConnectionConsumerImpl.class);
	ServerSessionPool pool;
	int maxMessages;
	/**
	 * Shared between enqueueMessage and the assignment loop in consumeMessages, both of which hold
	 * this object's lock while changing it.
	 */
	PriorityQueue incoming = new PriorityQueue();
	String name;
	ConnectionImpl conn;
	DestinationImpl destination;
	String messageSelector;
	boolean isClosed;
	
	DestinationImpl getDestination ()
	{
		return destination;
	}

	ConnectionConsumerImpl (ConnectionImpl conn,
							DestinationImpl dest,
							String subscriptionName,
							String messageSelector,
								ServerSessionPool sessionPool,
								int maxMessages)
	{
		this.conn = conn;
		pool = sessionPool;
		this.maxMessages = maxMessages;
		this.name = subscriptionName;
		this.destination = dest;
		this.messageSelector = messageSelector;
		this.isClosed = false;
		// Registers during construction, so the connection knows the consumer before any message
		// is queued.
		conn.addConnectionConsumer (this);
	}

	public ServerSessionPool getServerSessionPool()
	{
		return pool;
	}

	public void close()
		throws JMSException
	{
		if (log.isDebugEnabled())
			log.debug ("close");
		
		// A second close returns early, so the connection callbacks run only once.
		if (isClosed)
			return;
		isClosed = true;
		conn.connectionConsumerClosed (this);
		conn.removeMessageConsumer (this);
	}

	synchronized void enqueueMessage (JMSWireMessage msg)
	{
		if (log.isDebugEnabled())
			log.debug ("enqueued "+msg);
		incoming.enqueue (msg);
	}
	
	void finishedMessageBatch (ConnectionImpl conn)
		throws JMSException
	{
		if (log.isDebugEnabled())
			log.debug ("finishedMessageBatch");
		
		// Does not drain the queue here; it only queues this consumer with the connection.
		conn.addPendingConsumer (this);
	}

	class ConsumerAcknowledgeTarget implements AcknowledgeTarget
	{

		SessionImpl sess;
		ConsumerAcknowledgeTarget (SessionImpl sess)
		{
			this.sess = sess;
		}

		public void acknowledge (MessageImpl msg)
			throws JMSException
		{
			// Acknowledgements that arrive after close fail instead of reaching the session.
			if (isClosed)
				throw new JMSException ("ConnectionConsumer is closed");
			sess.acknowledge (msg);
		}
		
		public InternalMessageConsumer getConsumer ()
		{
			return ConnectionConsumerImpl.this;
		}
	}
	
	void consumeMessages ()
		throws JMSException
	{
		if (log.isDebugEnabled())
			log.debug ("consumeMessages");
		
		// Each pass takes one server session and gives it up to maxMessages queued messages; with
		// maxMessages 3 and 7 queued, the sessions get 3, 3 and 1.
		while (incoming.size() != 0) {
			log.debug ("before ServerSessionPool.getServerSession");
			ServerSession serverSession = pool.getServerSession ();
			log.debug ("before ServerSession.getSession");
			// The pool must hand out sessions of this implementation, otherwise the cast throws
			// ClassCastException.
			SessionImpl sess = (SessionImpl)serverSession.getSession();
			log.debug ("before Session.setAcknowledgeTarget");
			// The target is set before any message is assigned, so acknowledgements from this
			// session go through the consumer's close check.
			sess.setAcknowledgeTarget (new ConsumerAcknowledgeTarget (sess));
			
			synchronized (this) {
				// The queue size is rechecked under the lock because enqueueMessage can change it
				// between the outer check and the assignment.
				for (int i = 0; i<maxMessages && incoming.size() != 0; i++) {
					log.debug ("before Session.assignMessage");
					sess.assignMessage ((JMSWireMessage)incoming.dequeue());
				}
			}
			
			log.debug ("before ServerSession.start");
			serverSession.start ();
			log.debug ("after ServerSession.start");
		}
	}
	
	void stopConsumption ()
	{
	}
	
	void startConsumption ()
	{
	}
	
	String getName ()
	{
		return name;
	}
	
	void setName (String name)
	{
		this.name = name;
	}
}
