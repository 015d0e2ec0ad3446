package com.obnefen.eas.api.resource;

import javax.transaction.xa.XAResource;

/**
 * The XAResourceManager is an interface representing a particular
 * backend target.
 * 
 * The manager is responsible for providing an xa resource instance
 * and a resource instance.
 */
public interface XAResourceManager
{
	/**
	 * Registered listeners are told when a resource instance is closed or fails, through
	 * XAResourceManagerEventListener.
	 */
	public void addEventListener( XAResourceManagerEventListener listener );
	
	/**
	 * A removed listener no longer receives close or error events from this manager.
	 */
	public void removeEventListener( XAResourceManagerEventListener listener );
	
	/**
	 * Returns a resource instance, e.g. a TCP connection, a JDBC
	 * connection, or a JMS connection.
	 */
	public Object getInstance();
	
	/**
	 * Provides an XAResource, which is handed to the
	 * transactionmanager. 
	 */
	public XAResource getXAResource();
	
	/**
	 * Closes the manager and all resources held by it.
	 */
	public void close() throws XAResourceManagerException;
}
