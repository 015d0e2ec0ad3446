/*
 * Connects message-driven beans to JMS destinations for a system container.
 * JMSSwitchService.register and InboundMessagingProvider.registerMessageDrivenBean both lead to
 * createPool, which looks up the destination and connection factory in the naming service, opens a
 * connection, wraps it in a ServerSessionPoolImpl with a transaction controller, attaches a
 * connection consumer and starts the connection. Each pool built is kept in pools, which
 * createPool, the terminator handed back to the container and doDestroy share, each touching it
 * only while holding the list's own lock. getService decides which requests of the container this
 * kernlet answers.
 */
package com.obnefen.eas.jmsswitch;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.container.ComponentQueueConnectionFactory;
import com.obnefen.eas.api.container.ComponentTopicConnectionFactory;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingRequest;
import com.obnefen.eas.api.service.InboundMessagingTerminator;
import com.obnefen.eas.api.service.JMSSwitchService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * The JMS switch of a system container: it backs message-driven beans with JMS listeners. For
 * each registered bean it opens a connection through the bean's connection factory and feeds a
 * connection consumer on the bean's destination into a ServerSessionPoolImpl, whose sessions hand
 * the messages to the bean. It offers JMSSwitchService, and answers the container's
 * InboundMessagingProvider requests for javax.jms.MessageListener beans that name no resource
 * adapter.
 */
public class JMSSwitchKernlet extends AbstractEASKernlet
	implements JMSSwitchService, InboundMessagingProvider, BeanContextServiceProvider
{
	private static final Category log = Category.getInstance(JMSSwitchKernlet.class);

	/** Pools of the registered beans; destroy closes them. */
	List pools = new ArrayList();

	public JMSSwitchKernlet()
	{
		setName("JMSSwitch");
	}

	protected void doConfigure() throws KernletConfigurationException
	{
	}

	/**
	 * Offers JMSSwitchService and registers as an inbound messaging provider, so that the
	 * container can route message-driven beans here.
	 */
	protected void doInit() throws KernletInitException
	{
		((BeanContextServices) getBeanContext()).addService(JMSSwitchService.class, this);
		((SystemContainer) getBeanContext()).registerInboundMessagingProvider(this);
	}

	/**
	 * Releases the provider first, so no new beans arrive through the container, then copies and
	 * empties pools under the lock and closes the pools outside it. A revokeRegistration running
	 * at the same time takes the same lock, so each pool is taken out of the list by only one of
	 * them.
	 */
	protected void doDestroy() throws KernletDestroyException
	{
		((SystemContainer) getBeanContext()).releaseInboundMessagingProvider(this);
		ServerSessionPoolImpl[] all;
		synchronized (pools) {
			all = (ServerSessionPoolImpl[]) pools.toArray(new ServerSessionPoolImpl[pools.size()]);
			pools.clear();
		}
		for (int i = 0; i < all.length; i++)
			all[i].close();
	}

	// ------------------------------------------------------------
	// BeanContextServiceProvider

	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass,
			Object serviceSelector)
	{
		// getService answers JMSSwitchService in every case. It answers InboundMessagingProvider
		// only for requests that name no resource adapter, null or empty, and whose messaging type
		// is MessageListener. That type is compared by class name, so a MessageListener class
		// loaded by another class loader still matches. Every other request gets null.
		if (serviceClass == JMSSwitchService.class)
			return this;
		if (serviceClass == InboundMessagingProvider.class
				&& serviceSelector instanceof InboundMessagingRequest) {
			InboundMessagingRequest request = (InboundMessagingRequest) serviceSelector;
			String ra = request.getResourceAdapterName();
			Class type = request.getMessagingType();
			if ((ra == null || ra.length() == 0) && type != null
					&& type.getName().equals(MessageListener.class.getName()))
				return this;
		}
		return null;
	}

	public void releaseService(BeanContextServices bcs, Object requestor, Object service)
	{
	}

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
	{
		return null;
	}

	// ------------------------------------------------------------
	// InboundMessagingProvider

	/**
	 * Reads the bean's JMS activation config: destinationType, messageSelector, acknowledgeMode,
	 * subscriptionDurability, subscriptionName, clientId and connectionFactoryJndiName.
	 */
	public InboundMessagingTerminator registerMessageDrivenBean(ObjectID id,
			InvocationBlockFactory factory, boolean transacted, String destinationJndiName,
			String principal, String password, Map activationConfig) throws Exception
	{
		// A null activation config counts as empty. Only "Dups-ok-acknowledge", in any case,
		// selects DUPS_OK_ACKNOWLEDGE; any other value or none gives AUTO_ACKNOWLEDGE. Likewise
		// only "Durable" makes a durable subscription.
		Map config = activationConfig == null ? Collections.EMPTY_MAP : activationConfig;
		int ack = "Dups-ok-acknowledge".equalsIgnoreCase((String) config.get("acknowledgeMode"))
				? Session.DUPS_OK_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE;
		final ServerSessionPoolImpl pool = createPool(id, factory,
				(String) config.get("destinationType"), destinationJndiName,
				(String) config.get("messageSelector"), transacted, ack,
				"Durable".equalsIgnoreCase((String) config.get("subscriptionDurability")),
				(String) config.get("subscriptionName"), (String) config.get("clientId"),
				(String) config.get("connectionFactoryJndiName"), principal, password);
		// The terminator removes the pool from pools under the lock and closes it outside the
		// lock, the same order doDestroy uses.
		return new InboundMessagingTerminator() {
			public void revokeRegistration() {
				synchronized (pools) {
					pools.remove(pool);
				}
				pool.close();
			}
		};
	}

	// ------------------------------------------------------------
	// JMSSwitchService

	public void register(ObjectID oid, InvocationBlockFactory factory, Class messageIntf,
			String destinationType, String destinationName, String messageSelector,
			boolean isTransacted, int acknowledgeMode, boolean durable, String subscriptionId,
			String clientId, String connectionFactoryJNDIName) throws NamingException, JMSException
	{
		// messageIntf is not used here. No user is passed, so the connection is made with the
		// factory's own credentials.
		createPool(oid, factory, destinationType, destinationName, messageSelector, isTransacted,
				acknowledgeMode, durable, subscriptionId, clientId, connectionFactoryJNDIName, null,
				null);
	}

	/**
	 * A transacted bean gets a connection under the server's transaction manager, so that its
	 * sessions acknowledge within the transaction the pool begins around each delivery.
	 */
	ServerSessionPoolImpl createPool(ObjectID oid, InvocationBlockFactory factory,
			String destinationType, String destinationName, String messageSelector,
			boolean transacted, int acknowledgeMode, boolean durable, String subscriptionId,
			String clientId, String connectionFactoryJNDIName, String user, String password)
		throws NamingException, JMSException
	{
		// Only the exact topic type string counts; a null or any other type is handled as a queue.
		boolean topic = "javax.jms.Topic".equals(destinationType);
		Destination dest = (Destination) getNamingService().lookup(destinationName);
		// With no factory named, the default factory of the destination's kind is used, e.g.
		// "jms/DefaultTopicConnectionFactory" for a topic.
		if (connectionFactoryJNDIName == null)
			connectionFactoryJNDIName = topic ? "jms/DefaultTopicConnectionFactory"
					: "jms/DefaultQueueConnectionFactory";
		Object cf = getNamingService().lookup(connectionFactoryJNDIName);
		TransactionManager tm = transacted ? getTransactionManager() : null;

		Connection conn;
		if (topic) {
			ComponentTopicConnectionFactory tcf = (ComponentTopicConnectionFactory) cf;
			// A null user selects the factory's create method without credentials; otherwise the
			// given user and password are passed.
			conn = user == null ? tcf.createTopicConnection(tm)
					: tcf.createTopicConnection(user, password, tm);
		} else {
			ComponentQueueConnectionFactory qcf = (ComponentQueueConnectionFactory) cf;
			conn = user == null ? qcf.createQueueConnection(tm)
					: qcf.createQueueConnection(user, password, tm);
		}
		try {
			// The client ID is set before the connection is used for anything else, as JMS
			// requires for setClientID.
			if (clientId != null)
				conn.setClientID(clientId);
			TXController controller = tm == null ? (TXController) new NoTXController()
					: new JTAController(tm);
			ServerSessionPoolImpl pool = new ServerSessionPoolImpl(oid, factory,
					getThreadPool("DefaultJMSThreadPool"), getComponentTransactionManager(),
					new SessionConnectionDelegate(conn, acknowledgeMode), controller);
			ConnectionConsumer cc;
			// A durable consumer is made only for a topic. Without a subscriptionName the bean's
			// ObjectID as a string names the subscription, so it stays the same across
			// registrations of that bean. Each consumer loads at most one message per server
			// session.
			if (topic && durable)
				cc = conn.createDurableConnectionConsumer((Topic) dest,
						subscriptionId != null ? subscriptionId : String.valueOf(oid),
						messageSelector, pool, 1);
			else
				cc = conn.createConnectionConsumer(dest, messageSelector, pool, 1);
			// The pool keeps its consumer, and the connection starts only after the consumer is
			// attached, so no delivery begins before the pool is ready.
			pool.setConnectionConsumer(cc);
			conn.start();
			// The pool is listed only once everything before it succeeded, so a failed
			// registration never reaches doDestroy.
			synchronized (pools) {
				pools.add(pool);
			}
			if (log.isDebugEnabled())
				log.debug("registered " + oid + " on " + destinationName);
			return pool;
		} catch (JMSException ex) {
			// A JMS failure after the connection was opened closes it before rethrowing. Lookup
			// failures happen before any connection exists.
			conn.close();
			throw ex;
		}
	}

	ComponentTransactionManager getComponentTransactionManager()
	{
		try {
			// A TooManyListenersException from the service lookup is logged and yields null, which
			// is then handed to the new pool.
			return (ComponentTransactionManager) ((BeanContextServices) getBeanContext())
					.getService(this, this, ComponentTransactionManager.class, null, this);
		} catch (TooManyListenersException ex) {
			log.error("getComponentTransactionManager", ex);
			return null;
		}
	}

	/**
	 * One session per server session, made on the bean's connection.
	 */
	static class SessionConnectionDelegate extends ConnectionDelegate
	{
		final Connection connection;
		final int acknowledgeMode;

		SessionConnectionDelegate(Connection connection, int acknowledgeMode)
		{
			this.connection = connection;
			this.acknowledgeMode = acknowledgeMode;
		}

		Session getSession(Session tmp)
		{
			return tmp;
		}

		Session createSession() throws JMSException
		{
			// Sessions are made non-transacted with the bean's acknowledge mode; for a transacted
			// bean the transaction comes from the transaction manager its connection was created
			// with.
			return connection.createSession(false, acknowledgeMode);
		}

		Connection getConnection()
		{
			return connection;
		}
	}

	/**
	 * Container-managed delivery: each delivery run is one transaction of the server's
	 * transaction manager.
	 */
	static class JTAController extends TXController
	{
		final TransactionManager tm;

		JTAController(TransactionManager tm)
		{
			this.tm = tm;
		}

		/**
		 * JTA's begin, commit and rollback act on the transaction of the calling thread, so each
		 * delivery run has to begin and end on the same thread. The session argument is not used.
		 */
		void beginTransaction(Session session) throws Exception
		{
			tm.begin();
		}

		void commitTransaction(Session session) throws Exception
		{
			tm.commit();
		}

		void rollbackTransaction(Session session) throws Exception
		{
			tm.rollback();
		}
	}

	/**
	 * Bean-managed delivery: the session's acknowledge mode applies, with no transaction around it.
	 */
	static class NoTXController extends TXController
	{
		/**
		 * Each of the three steps does nothing, so delivery runs with no transaction around it.
		 */
		void beginTransaction(Session session)
		{
		}

		void commitTransaction(Session session)
		{
		}

		void rollbackTransaction(Session session)
		{
		}
	}
}
