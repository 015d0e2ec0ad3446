package com.obnefen.eas.api.resource;

import com.obnefen.eas.api.metamodel.Connector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Pairs a ManagedConnection with its user-level connection. It must be activated before use in a
 * transaction and deactivated when that context completes, is suspended or is replaced.
 */
public interface ResourceHandle
{
	/**
	 * Returns the metamodel Connector element associated with this handle.
	 */
	public Connector getConnector();

	/**
	 * Get the ManagedConnection for this resource handle.
	 * This is a low-level method and should only be used on
	 * rare occasions.
	 */
	public ManagedConnection getManagedConnection();

	/**
	 * Obtain the user-level connection interface held in this resource handle instance.
	 */
	public Object getUserConnection();

	/**
	 * Obtain the active connection count.
	 */
	public int getActiveConnectionCount();

	public Object getInstanceKey();

	/**
	 * The resource must be activated before it is used in a
	 * transaction context.
	 */
	public void activate( Transaction tx )
			throws ResourceException, SystemException, RollbackException;

	/**
	 * The resource must be deactivated when the current transaction
	 * context completes, when it suspends the outer transaction or is
	 * enlisted under a new transaction context.
	 * 
	 * The boolean flag passed to the method tells whether the given
	 * instance can be returned to its usual place after deactivation.
	 */
	public void deactivate( Transaction tx, boolean canRecycleAfterDeactivation )
			throws ResourceException, SystemException, RollbackException;

	/**
	 * Component destroyed. Connection must be closed before returning.
	 * @throws ResourceException 
	 */
	public void componentDestroyed() throws ResourceException;

	/**
	 * Signal a resource manager error to the handle.
	 */
	public void resourceManagerError( Throwable wrapped_cause ) throws ResourceException;
}
