package com.obnefen.eas.jmsswitch;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.util.ThreadPool;

import java.util.ArrayList;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import org.apache.log4j.Category;

/**
 * Pool of server sessions for a Message Driven Bean.
 */
public class ServerSessionPoolImpl implements ServerSessionPool {

	private final static Category log = Category.getInstance(ServerSessionPoolImpl.class);

	/**
	 * An <code>ObjectID</code> corresponding to the MessageDrivenBean
	 * controlled by this pool.
	 */
	ObjectID ejbid;

	/**
	 * A <code>ThreadPool</code> for dispatching server sessions.
	 */
	ThreadPool threadPool;

	/**
	 * Transaction manager used by the invocation blocks of this pool.
	 */
	ComponentTransactionManager compTx;

	/**
	 * Manager of JMS connection.
	 */
	ConnectionDelegate connection;
	ConnectionConsumer connectionConsumer;
	
	/**
	 * Factory of invocation blocks dispatching to the MDB.
	 */
	InvocationBlockFactory invBlockFactory;

	/**
	 * Create a new <code>ServerSessionPoolImpl</code> instance.
	 * 
	 * @param ejbid
	 *            An <code>ObjectID</code> which refers to the MDB governed by
	 *            this pool.
	 * @param invBlockFactory
	 *            The factory of invocation blocks for the MDB.
	 * @param tp
	 *            The thread pool used in <code>ServerSessionImpl.start()</code>.
	 * @param compTx
	 *            A <code>ComponentTransactionManager</code>.
	 * @param creator
	 *            The JMS connection delegate.
	 * @param controller
	 *            The transaction controller.
	 */
	public ServerSessionPoolImpl(ObjectID ejbid,
			InvocationBlockFactory invBlockFactory, ThreadPool tp,
			com.obnefen.eas.api.service.ComponentTransactionManager compTx,
			ConnectionDelegate creator, TXController controller) throws JMSException {

		this.ejbid = ejbid;
		this.invBlockFactory = invBlockFactory;
		this.threadPool = tp;
		this.connection = creator;
		this.controller = controller;
		this.compTx = compTx;
		// Registered once per pool; connection-level errors are only logged.
		connection.setExceptionListener(new MyExceptionListener());
		// The pool starts empty, and sessions are created on demand in getServerSession.
		sessionPool = new ArrayList();
	}

	class MyExceptionListener implements ExceptionListener {
		public void onException(JMSException e) {
			log.error("JMS Exception Notification: "
					+ ((Throwable) e).getMessage(), e);
		}
	}

	protected void setConnectionConsumer(ConnectionConsumer cc) {
		connectionConsumer = cc;
	}

	/**
	 * Closing a JMS connection also closes its sessions and consumers, so pooled sessions are not
	 * closed one by one.
	 */
	protected void close() {
		if (log.isDebugEnabled())
			log.debug("close");
		try {
			connection.close();
		} catch (Exception e) {
			// Exceptions are logged as warnings and not rethrown.
			log.warn("Got exception while closing JMS Connection: "
					+ e.getMessage());
		}
	}
	
    /**
     * Caps only the number of idle sessions kept. It does not cap sessions in use, because a new
     * one is created whenever the pool is empty.
     */
    static int MAX_POOL_SIZE = 10;

    ArrayList sessionPool;
    
    /**
     * Return a pooled <code>ServerSession</code>, or a new one if the pool is empty.
     */
    public ServerSession getServerSession() throws JMSException {
        if (log.isDebugEnabled())
            log.debug("getServerSession");
        // The lock covers only taking an entry, so allocating a new session happens outside it and
        // does not block release.
        synchronized (sessionPool) {
            int sz = sessionPool.size();
            if (sz != 0) {
                // Takes the last entry, so the most recently released session is reused first and
                // no elements shift.
                return (ServerSession)
                   sessionPool.remove(sz - 1);
            }
        }
        return new ServerSessionImpl(this, connection, controller);
    }
    
    void release(ServerSessionImpl ssf) {
        // called internally
        synchronized (sessionPool) {
            // Once MAX_POOL_SIZE sessions are idle, the extra session is closed outside the lock
            // instead of being kept.
            if (sessionPool.size() < MAX_POOL_SIZE) {
                sessionPool.add(ssf);
                return;
            }
        }
        try {
            // Goes through the connection delegate, so what is closed is whatever it returns for
            // the default session.
            ssf.getSession().close();
        }
        catch (Exception ex) {
            log.error("cannot close JMS Session", ex);
        }
    }

	/**
	 * Return the thread pool which will be used to drive invocation blocks.
	 * Currently this method is called in
	 * <code>ServerSessionImpl.start()</code>.
	 */
	protected ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Return a <code>ComponentTransactionManager</code> for this pool.
	 */
	protected ComponentTransactionManager getComponentTransactionManager() {
		return compTx;
	}

	/**
	 * Return the <code>ObjectID</code> of the MDB governed by this pool.
	 */
	protected ObjectID getEjbID() {
		return ejbid;
	}

	/**
	 * Return a <code>InvocationBlockFactory</code> for ServerSessionImpl
	 * delegation.
	 */
	protected InvocationBlockFactory getInvocationBlockFactory() {
		return invBlockFactory;
	}

	TXController controller;
	/**
	 * Allocates a session directly on the connection, outside any invocation block.
	 */
	Session createSession() throws JMSException {
		return connection.createSession();
	}
}
