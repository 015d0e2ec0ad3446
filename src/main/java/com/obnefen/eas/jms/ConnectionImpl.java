package com.obnefen.eas.jms;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Client side of a JMS connection. It holds the remote JMSProviderSession that connect() opens,
 * and is itself the JMSClient the provider's dispatcher delivers to. Delivered messages are routed
 * by consumer name to the connection's consumers, and a delivery thread of the connection lets
 * each consumer with new messages consume them while the connection is started.
 */
public class ConnectionImpl implements Connection, JMSClient
{
	static Category log = Category.getInstance(ConnectionImpl.class);

	/**
	 * true for a topic connection, false for a queue connection; it is also the destinationKind
	 * passed to the provider.
	 */
	final boolean kind;

	JMSProvider provider;
	JMSProviderSession providerSession;
	String user;
	String password;
	String factoryName;
	String clientID;
	TransactionManager transactionManager;
	ExceptionListener exceptionListener;

	boolean isConnected;
	boolean isExported;
	boolean isRunning;
	boolean isClosed;
	/**
	 * Set by the first action on the connection; the client id cannot change after it.
	 */
	boolean isUsed;

	Set sessions = new HashSet();
	/**
	 * Consumers by the name the provider stamps on their messages.
	 */
	Map consumers = new HashMap();
	List connectionConsumers = new ArrayList();
	List pendingConsumers = new ArrayList();
	Thread deliveryThread;

	long counter = 0;
	final long created = System.currentTimeMillis();

	ConnectionImpl(boolean kind) throws JMSException
	{
		this.kind = kind;
	}

	// ------------------------------------------------------------
	// set up by the connection factory

	void setJMSProvider(JMSProvider provider)
	{
		this.provider = provider;
	}

	void setUser(String user)
	{
		this.user = user;
	}

	void setPassword(String password)
	{
		this.password = password;
	}

	void setTransactionManager(TransactionManager tm)
	{
		this.transactionManager = tm;
	}

	void setFactoryName(String name)
	{
		this.factoryName = name;
	}

	/**
	 * Opens the provider session under this connection's client id (null lets the provider
	 * choose one) and takes over the id the provider session reports.
	 */
	synchronized void connect() throws JMSException
	{
		try {
			if (!isExported) {
				// the provider calls back through deliver()
				PortableRemoteObject.exportObject(this);
				isExported = true;
			}
			providerSession = provider.connect(this, clientID, transactionManager != null, kind,
					user, password);
			clientID = providerSession.getClientID();
		} catch (RemoteException ex) {
			unexport();
			throw Util.translate("cannot connect to JMS provider", ex);
		} catch (JMSException ex) {
			unexport();
			throw ex;
		}
		isConnected = true;
		if (log.isDebugEnabled())
			log.debug("connected " + this);
	}

	synchronized JMSProviderSession getJMSProviderSession() throws JMSException
	{
		checkClosed();
		if (providerSession == null)
			connect();
		return providerSession;
	}

	boolean isConnected()
	{
		return isConnected;
	}

	boolean isRunning()
	{
		return isRunning;
	}

	void checkClosed() throws javax.jms.IllegalStateException
	{
		if (isClosed)
			throw new javax.jms.IllegalStateException("connection is closed");
	}

	// ------------------------------------------------------------
	// javax.jms.Connection

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		SessionImpl sess = new SessionImpl();
		initSession(sess, transacted, acknowledgeMode);
		return sess;
	}

	/**
	 * Gives the session its control: transacted or acknowledging, wrapped in an XA control when
	 * the connection works under a transaction manager.
	 */
	void initSession(SessionImpl sess, boolean transacted, int acknowledgeMode) throws JMSException
	{
		checkClosed();
		isUsed = true;
		sess.setConnection(this);
		AbstractSessionControl ctrl;
		if (transacted)
			ctrl = new TransactedSessionControl(sess);
		else
			ctrl = new NonTransactedSessionControl(sess, acknowledgeMode);
		if (transactionManager != null)
			ctrl = new XASessionControl(sess, transactionManager, ctrl);
		sess.setSessionControl(ctrl);
		synchronized (sessions) {
			sessions.add(sess);
		}
	}

	void sessionClosed(SessionImpl sess)
	{
		synchronized (sessions) {
			sessions.remove(sess);
		}
	}

	public String getClientID() throws JMSException
	{
		checkClosed();
		return clientID;
	}

	/**
	 * Only on a connection nothing has been done with yet. A provider session opened under
	 * another id is closed and opened again under the new one.
	 */
	public synchronized void setClientID(String clientID) throws JMSException
	{
		checkClosed();
		if (isUsed)
			throw new javax.jms.IllegalStateException("client id can only be set on a new connection");
		if (providerSession != null) {
			try {
				providerSession.close();
			} catch (RemoteException ex) {
				throw Util.translate("cannot reconnect", ex);
			}
			providerSession = null;
			isConnected = false;
		}
		this.clientID = clientID;
		connect();
		isUsed = true;
	}

	public ConnectionMetaData getMetaData() throws JMSException
	{
		checkClosed();
		return new ConnectionMetaDataImpl();
	}

	public ExceptionListener getExceptionListener() throws JMSException
	{
		checkClosed();
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException
	{
		checkClosed();
		exceptionListener = listener;
	}

	/**
	 * Starts every consumer and lets each consume what arrived while the connection was stopped.
	 */
	public void start() throws JMSException
	{
		checkClosed();
		isUsed = true;
		if (isRunning)
			return;
		isRunning = true;
		InternalMessageConsumer[] all = getConsumers();
		for (int i = 0; i < all.length; i++) {
			all[i].startConsumption();
			addPendingConsumer(all[i]);
		}
	}

	public void stop() throws JMSException
	{
		checkClosed();
		isRunning = false;
		InternalMessageConsumer[] all = getConsumers();
		for (int i = 0; i < all.length; i++) {
			all[i].stopConsumption();
		}
	}

	/**
	 * Closes the sessions (and with them their consumers and producers), the connection
	 * consumers and the provider session.
	 */
	public void close() throws JMSException
	{
		if (isClosed)
			return;
		isRunning = false;

		SessionImpl[] sess;
		synchronized (sessions) {
			sess = (SessionImpl[]) sessions.toArray(new SessionImpl[sessions.size()]);
		}
		for (int i = 0; i < sess.length; i++) {
			try {
				sess[i].close();
			} catch (JMSException ex) {
				log.warn("closing session", ex);
			}
		}
		ConnectionConsumerImpl[] cc;
		synchronized (connectionConsumers) {
			cc = (ConnectionConsumerImpl[]) connectionConsumers.toArray(
					new ConnectionConsumerImpl[connectionConsumers.size()]);
		}
		for (int i = 0; i < cc.length; i++) {
			try {
				cc[i].close();
			} catch (JMSException ex) {
				log.warn("closing connection consumer", ex);
			}
		}

		synchronized (pendingConsumers) {
			isClosed = true;
			pendingConsumers.clear();
			pendingConsumers.notifyAll();
		}
		if (providerSession != null) {
			try {
				providerSession.close();
			} catch (RemoteException ex) {
				log.warn("closing provider session", ex);
			}
			providerSession = null;
		}
		isConnected = false;
		unexport();
	}

	private void unexport()
	{
		if (!isExported)
			return;
		isExported = false;
		try {
			PortableRemoteObject.unexportObject(this);
		} catch (NoSuchObjectException ex) {
			log.warn("unexporting connection", ex);
		}
	}

	public ConnectionConsumer createConnectionConsumer(Destination dest, String selector,
			ServerSessionPool pool, int maxMessages) throws JMSException
	{
		return createAnyConnectionConsumer(dest, null, selector, pool, maxMessages, false);
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue, String selector,
			ServerSessionPool pool, int maxMessages) throws JMSException
	{
		return createAnyConnectionConsumer(queue, null, selector, pool, maxMessages, false);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
			ServerSessionPool pool, int maxMessages) throws JMSException
	{
		return createAnyConnectionConsumer(topic, null, selector, pool, maxMessages, false);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String selector, ServerSessionPool pool, int maxMessages) throws JMSException
	{
		if (subscriptionName == null)
			throw new java.lang.IllegalArgumentException("null subscription name");
		return createAnyConnectionConsumer(topic, subscriptionName, selector, pool, maxMessages, true);
	}

	ConnectionConsumer createAnyConnectionConsumer(Destination d, String name, String selector,
			ServerSessionPool pool, int maxMessages, boolean durable) throws JMSException
	{
		checkClosed();
		isUsed = true;
		if (!(d instanceof DestinationImpl))
			throw new InvalidDestinationException("foreign destination");
		DestinationImpl dest = (DestinationImpl) d;
		if (name == null)
			name = createUniqueConsumerName();
		ConnectionConsumerImpl cc = new ConnectionConsumerImpl(this, dest, name, selector, pool,
				maxMessages);
		try {
			if (dest.isQueue())
				getJMSProviderSession().initiateQueueConsumer((QueueImpl) dest, selector, name);
			else
				getJMSProviderSession().initiateTopicConsumer((TopicImpl) dest, selector, false,
						durable, name);
		} catch (RemoteException ex) {
			forget(cc);
			throw Util.translate("cannot create connection consumer", ex);
		} catch (JMSException ex) {
			forget(cc);
			throw ex;
		}
		return cc;
	}

	// ------------------------------------------------------------
	// consumers

	void addConnectionConsumer(ConnectionConsumerImpl cc)
	{
		synchronized (connectionConsumers) {
			connectionConsumers.add(cc);
		}
		synchronized (consumers) {
			consumers.put(cc.getName(), cc);
		}
	}

	void connectionConsumerClosed(ConnectionConsumerImpl cc)
	{
		synchronized (connectionConsumers) {
			connectionConsumers.remove(cc);
		}
	}

	void addQueueConsumer(QueueReceiverImpl receiver, QueueImpl queue, String selector)
		throws JMSException
	{
		String name = createUniqueConsumerName();
		receiver.setName(name);
		synchronized (consumers) {
			consumers.put(name, receiver);
		}
		try {
			getJMSProviderSession().initiateQueueConsumer(queue, selector, name);
		} catch (RemoteException ex) {
			forget(receiver);
			throw Util.translate("cannot create receiver", ex);
		} catch (JMSException ex) {
			forget(receiver);
			throw ex;
		}
	}

	/**
	 * A non-durable subscriber gets a name of its own; the provider needs one for every
	 * subscription.
	 */
	void addTopicConsumer(TopicSubscriberImpl subscriber, String name, TopicImpl topic,
			boolean noLocal, String selector, boolean durable) throws JMSException
	{
		if (name == null)
			name = createUniqueConsumerName();
		subscriber.setName(name);
		synchronized (consumers) {
			consumers.put(name, subscriber);
		}
		try {
			getJMSProviderSession().initiateTopicConsumer(topic, selector, noLocal, durable, name);
		} catch (RemoteException ex) {
			forget(subscriber);
			throw Util.translate("cannot create subscriber", ex);
		} catch (JMSException ex) {
			forget(subscriber);
			throw ex;
		}
	}

	private boolean forget(InternalMessageConsumer consumer)
	{
		synchronized (pendingConsumers) {
			pendingConsumers.remove(consumer);
		}
		synchronized (consumers) {
			if (consumers.get(consumer.getName()) != consumer)
				return false;
			consumers.remove(consumer.getName());
			return true;
		}
	}

	/**
	 * Ends the consumer's subscription at the provider; a consumer already removed is ignored.
	 */
	void removeMessageConsumer(InternalMessageConsumer consumer) throws JMSException
	{
		if (!forget(consumer) || providerSession == null)
			return;
		DestinationImpl dest = consumer.getDestination();
		try {
			if (dest.isQueue())
				providerSession.closeQueueConsumer((QueueImpl) dest);
			else
				providerSession.closeTopicConsumer(consumer.getName());
		} catch (RemoteException ex) {
			throw Util.translate("cannot close consumer", ex);
		}
	}

	InternalMessageConsumer[] getConsumers()
	{
		synchronized (consumers) {
			return (InternalMessageConsumer[]) consumers.values().toArray(
					new InternalMessageConsumer[consumers.size()]);
		}
	}

	/**
	 * Whether a consumer of this connection takes messages from the destination.
	 */
	boolean hasConsumers(DestinationImpl dest)
	{
		InternalMessageConsumer[] all = getConsumers();
		for (int i = 0; i < all.length; i++) {
			if (dest.equals(all[i].getDestination()))
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	// delivery

	/**
	 * Called by the provider's dispatcher with one batch for this client. An empty batch is the
	 * provider's check that the client is still there.
	 */
	public void deliver(JMSWireMessage[] messages)
	{
		Set batch = new HashSet();
		for (int i = 0; i < messages.length; i++) {
			InternalMessageConsumer consumer;
			synchronized (consumers) {
				consumer = (InternalMessageConsumer) consumers.get(messages[i].getConsumerName());
			}
			if (consumer == null) {
				log.debug("no consumer for " + messages[i]);
				continue;
			}
			consumer.enqueueMessage(messages[i]);
			batch.add(consumer);
		}
		for (Iterator it = batch.iterator(); it.hasNext();) {
			addPendingConsumer((InternalMessageConsumer) it.next());
		}
	}

	/**
	 * Queues the consumer for the delivery thread, which is started on first use.
	 */
	void addPendingConsumer(InternalMessageConsumer consumer)
	{
		synchronized (pendingConsumers) {
			if (isClosed)
				return;
			if (!pendingConsumers.contains(consumer))
				pendingConsumers.add(consumer);
			if (deliveryThread == null) {
				deliveryThread = new Thread("JMS:Connection " + clientID) {
					public void run() {
						deliveryLoop();
					}
				};
				deliveryThread.setDaemon(true);
				deliveryThread.start();
			}
			pendingConsumers.notifyAll();
		}
	}

	void deliveryLoop()
	{
		for (;;) {
			InternalMessageConsumer consumer;
			synchronized (pendingConsumers) {
				while (pendingConsumers.isEmpty() && !isClosed) {
					try {
						pendingConsumers.wait();
					} catch (InterruptedException ex) {
						// keep waiting
					}
				}
				if (isClosed)
					return;
				consumer = (InternalMessageConsumer) pendingConsumers.remove(0);
			}
			// a stopped connection holds its messages; start() queues every consumer again
			if (!isRunning)
				continue;
			try {
				consumer.consumeMessages();
			} catch (JMSException ex) {
				log.error("message consumption", ex);
				ExceptionListener listener = exceptionListener;
				if (listener != null)
					listener.onException(ex);
			} catch (RuntimeException ex) {
				log.error("message consumption", ex);
			}
		}
	}

	/**
	 * Hands consumed messages back to their consumers to be delivered again, marked redelivered.
	 */
	void reconsumeMessages(List messages)
	{
		for (int i = 0; i < messages.size(); i++) {
			reconsumeMessage((MessageImpl) messages.get(i));
		}
	}

	void reconsumeMessage(MessageImpl msg)
	{
		JMSWireMessage wm = msg.getJMSWireMessage();
		if (wm == null)
			return;
		wm.setJMSRedelivered(true);
		wm.jmsx_deliveryCount++;
		AcknowledgeTarget target = msg.getAcknowledgeTarget();
		InternalMessageConsumer consumer;
		if (target != null) {
			consumer = target.getConsumer();
		} else {
			synchronized (consumers) {
				consumer = (InternalMessageConsumer) consumers.get(wm.getConsumerName());
			}
		}
		if (consumer == null) {
			log.debug("no consumer to redeliver " + wm);
			return;
		}
		consumer.enqueueMessage(wm);
		addPendingConsumer(consumer);
	}

	/**
	 * Sends messages and acknowledgements to the provider in one call.
	 */
	void perform(JMSWireMessage[] messages, long[] qacks, long[] tacks) throws JMSException
	{
		try {
			getJMSProviderSession().sendGeneric(messages, qacks, tacks);
		} catch (RemoteException ex) {
			throw Util.translate("cannot send to JMS provider", ex);
		}
	}

	// ------------------------------------------------------------
	// names

	synchronized long nextNumber()
	{
		return counter++;
	}

	String createUniqueMessageID() throws JMSException
	{
		return new StringBuffer("ID:").append(clientID).append('-').append(created).append('-')
				.append(nextNumber()).toString();
	}

	String createUniqueQueueName() throws JMSException
	{
		return new StringBuffer("TemporaryQueue:").append(clientID).append('-').append(created)
				.append('-').append(nextNumber()).toString();
	}

	String createUniqueTopicName() throws JMSException
	{
		return new StringBuffer("TemporaryTopic:").append(clientID).append('-').append(created)
				.append('-').append(nextNumber()).toString();
	}

	String createUniqueConsumerName()
	{
		return new StringBuffer("consumer:").append(nextNumber()).toString();
	}

	public String toString()
	{
		return new StringBuffer(kind ? "TopicConnection[" : "QueueConnection[").append(clientID)
				.append(']').toString();
	}
}
