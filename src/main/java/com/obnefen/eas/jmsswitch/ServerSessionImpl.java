/*
 * Wraps one JMS session for a message-driven bean pool. The constructor creates the session
 * through the connection delegate, inside an invocation block that runs under the pool's component
 * transaction manager. start() queues a ServerSessionInvocationBlock on the pool's thread pool.
 * That block begins a transaction through the TXController, registers itself as the session's
 * message listener, runs the session, then commits or rolls back and releases this object back to
 * the pool. Each delivered message reaches onMessage, which calls the bean through a fresh
 * invocation block from the pool's factory.
 */
package com.obnefen.eas.jmsswitch;

import com.obnefen.eas.api.comm.DefaultInvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.util.Command;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Category;

/**
 * Manager of a single MDB session used by
 * <code>ServerSessionPoolImpl</code>.
 */
public class ServerSessionImpl implements ServerSession {
	private static final Category log = Category.getInstance(ServerSessionImpl.class);

	/**
	 * Instance key passed to every invocation block this object creates: the constructor's block
	 * and each ServerSessionInvocationBlock.
	 */
	final Object serverSessionInstanceKey = new Object();

	/**
	 * Empty argument list for invocations.
	 */
	static Object[] NO_ARGS = new Object[0];

	/*
	 * simply use pre-allocated javax.jms.Session.
	 */
	protected Session session;
	protected ServerSessionPoolImpl serverSessionPool;
	protected ConnectionDelegate connection;
	protected TXController controller; // TX delegate

	public ServerSessionImpl(ServerSessionPoolImpl serverSessionPool,
			ConnectionDelegate connection, TXController controller)
			throws JMSException {

		this.serverSessionPool = serverSessionPool;
		this.connection = connection;
		this.controller = controller;


		/*
		 * Create the JMS session for this ServerSessionImpl inside an
		 * InvocationBlock, so that it is created under the pool's
		 * ComponentTransactionManager.
		 */
		InvocationBlock ib = new DefaultInvocationBlock(serverSessionInstanceKey) {
			protected Object handleInvocation(Object nid, Object[] args) {
					try {
						return connection.createSession();
					}
					catch (JMSException ex) {
						// The exception is stored, not thrown, and the constructor reads it back
						// through getUserException once invoke returns.
						userException = ex;
					}
				return null;
			}
			public ComponentTransactionManager getComponentTransactionManager() {
				return ServerSessionImpl.this.serverSessionPool
						.getComponentTransactionManager();
			}
		};
		try {
			// invoke yields the created session, or null when handleInvocation caught a
			// JMSException.
			session = (Session) ib.invoke(NO_ARGS);
			if (ib.failed()) {
				Throwable ex = ib.getUserException();
				if (ex != null && ex instanceof JMSException) {
					// Any throw inside this try, this rethrow included, is caught just below,
					// logged, and replaced by a new JMSException with the generic message.
					throw (JMSException) ex;
				}
				throw new JMSException("cannot allocate session");
			}
		} catch (Throwable ex) {
			log.error("cannot allocate session", ex);
			throw new JMSException("cannot allocate session");
		} finally {
			// Runs after every invoke attempt, whether it succeeded, failed or threw.
			ib.finishedMarshallingReturnValue();
		}
	}

	public Session getSession() throws JMSException {
		/*
		 * The connection delegate decides whether the default session
		 * or a newly allocated one is returned.
		 */
		return connection.getSession(session);
	}

	public void start() throws JMSException {
		if (log.isDebugEnabled())
			log.debug("start() -- dispatching to threadPool");
		// Dispatch is asynchronous: start returns once the block is queued, and this object goes
		// back to the pool only when handleInvocation finishes.
		serverSessionPool.getThreadPool().executeLater(new ServerSessionInvocationBlock());
	}

	/**
	 * An InvocationBlock for dispatching JMS in a ServerSession.
	 */
	class ServerSessionInvocationBlock extends DefaultInvocationBlock implements Command, MessageListener {

		public ComponentTransactionManager getComponentTransactionManager() {
			return ServerSessionImpl.this.serverSessionPool
					.getComponentTransactionManager();
		}

		ServerSessionInvocationBlock() {
			super(serverSessionInstanceKey);
		}

		/**
         * @see com.obnefen.util.Command#execute()
         */
		public void execute() {
			if (log.isDebugEnabled())
				log.debug("DispatchCommand.execute() -- setting ContextClassLoader:"
								+ serverSessionPool.getInvocationBlockFactory().getClassLoader());

			// The factory's class loader becomes the thread's context loader before invoking,
			// because this runs on a pooled thread.
			Thread.currentThread().setContextClassLoader(
					serverSessionPool.getInvocationBlockFactory().getClassLoader());

			try {
				// NO_ARGS since the JMS Message is "hidden" from our perspective
				invoke(NO_ARGS);
			} catch (Throwable ex) {
				// Throwables from invoke are kept as the system exception and logged below, so
				// they do not escape the command into the thread pool.
				systemException = ex;
			} finally {
				finishedMarshallingReturnValue();
			}
			if (failed()) {
				if (getSystemException() != null)
					log.error("exception in MDB dispatch", getSystemException());
			}
		}

		public Object handleInvocation(Object securityIdentity, Object[] args) {
			try {

				if (log.isDebugEnabled()) {
					log.debug("ServerSessionInvocationBlock.handleInvocation()");
				}

				// Begin a transaction for the message delivery.
				try {
					// If the transaction cannot begin, the method returns at once without
					// enlisting or committing, and the finally block still returns this session to
					// the pool.
					controller.beginTransaction(session);
				}
				catch (Exception ex) {
					log.error("Unable to start a new transaction for message delivery: " + ex.getMessage(), ex);
					return null;
				}

				// Enlisting before delivery and delisting with false afterwards bracket the
				// session run.
				enlistComponentResources();

				// Let the JMS session deliver its messages.
				// This will yield onMessage() callbacks.
				try {
					// Delivery uses whatever the delegate returns, possibly a newly allocated
					// session, while begin, commit and rollback in this method take the session
					// field.
					Session sess = ServerSessionImpl.this.getSession();
					sess.setMessageListener(this);
					sess.run();
				}
				catch (Exception ex) {
					userException = ex;
					log.error("Failed to deliver messages: " + ex.getMessage(), ex);
				}

				delistComponentResources(false);

				// Commit unless delivery failed, otherwise roll back.
				try {
					// An exception from setMessageListener or run leaves userException set, which
					// selects rollback; otherwise the transaction commits. Errors from either are
					// only logged.
					if (getUserException() == null)
						controller.commitTransaction(session);
					else
						controller.rollbackTransaction(session);
				}
				catch (Exception ex) {
					log.error("failed to commit/rollback transactional MDB", ex);
				}
			} finally {
				// return this session to the pool
				serverSessionPool.release(ServerSessionImpl.this);

			}
			return null;
		}
		
		
		ServerSessionImpl ssi = ServerSessionImpl.this;
		public void onMessage(Message msg) {
			if (log.isDebugEnabled()) {
				log.debug("Received msg: " + msg);
				if (msg instanceof TextMessage) {
					try {
						log.debug("msg=" + ((TextMessage) msg).getText());
					} catch (Exception eat) {
					}
				}
				
			}
			
			Thread.currentThread().setContextClassLoader(
					serverSessionPool.getInvocationBlockFactory()
					.getClassLoader());
			// Each message gets its own invocation block, aimed at the pool's bean ID with
			// ON_MESSAGE_SELECTOR, and the message as its only argument.
			InvocationBlock ib = serverSessionPool.getInvocationBlockFactory()
			.createInvocationBlock(
					serverSessionPool.getEjbID(),
					ON_MESSAGE_SELECTOR
			);

			try {
				ib.invoke(new Object[]{msg});
			} catch (Throwable ex) {
				// Failures are logged here and never propagate out of onMessage into the JMS
				// session.
				log.error("invoke throws Exception from ib=" + ib, ex);
			}
			
			ib.finishedMarshallingReturnValue();
			
			if (ib.failed()) {
				if (ib.getUserException() != null)
					log.error("MDB failed with user exception", ib
							.getUserException());
				if (ib.getSystemException() != null)
					log.error("MDB failed with system exception", ib
							.getSystemException());
			}
		}

	}
	
	/**
	 * Method selector handed to createInvocationBlock for every delivered message.
	 */
	protected static final String ON_MESSAGE_SELECTOR = 
		"onMessage(javax.jms.Message)".intern();


}
