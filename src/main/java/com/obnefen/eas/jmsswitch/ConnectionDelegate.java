package com.obnefen.eas.jmsswitch;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Delegate for JMS connections.
 */
abstract class ConnectionDelegate {
	/**
	 * If a transaction is active on the resource represented by
	 * <code>tmp</code> a new separate resource is allocated and returned.
	 * If no transaction is active, it is the responsibility of the caller to close
	 * the returned resource when it is no longer needed.
	 * 
	 * @param tmp Resource to test for transactions.
	 * @return Newly allocated resource or <code>tmp</code>. 
	 */
	abstract Session getSession(Session tmp) throws JMSException;
	/**
	 * Allocates a new session on the delegated connection; ServerSessionImpl calls it inside an
	 * invocation block, so the session is created under the pool's transaction manager.
	 */
	abstract Session createSession() throws JMSException;
	abstract Connection getConnection();
	/**
	 * start, stop, close and setExceptionListener all forward to whatever getConnection returns,
	 * so a subclass only has to supply the connection.
	 */
	void start() throws JMSException {
        getConnection().start();
    }
	void stop() throws JMSException {
        getConnection().stop();
    }
	void close() throws JMSException {
        getConnection().close();
    }
	void setExceptionListener(ExceptionListener el) throws JMSException {
        getConnection().setExceptionListener(el);
    }
}
