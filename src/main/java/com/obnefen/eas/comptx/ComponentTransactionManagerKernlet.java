package com.obnefen.eas.comptx;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockUtil;
import com.obnefen.eas.api.resource.ResourceHandle;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.util.ArrayIterator;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

/**
 * Kernlet that publishes a ComponentTransactionManager service backed by the server's
 * TransactionManager. It also tracks, per component instance key, the resource handles to activate
 * and deactivate as transactions begin and end.
 */
public class ComponentTransactionManagerKernlet extends AbstractEASKernlet
{

	private static final Category log = Category.getInstance(ComponentTransactionManagerKernlet.class);

	/**
	 * 	This is the transactionmanager supplied by the J2EE server */
	protected TransactionManager txManager;

	/**
	 *	This is the ComponentTransactionManager, exposed by this kernlet as a service */
	protected ComponentTransactionManagerImpl service;

	protected Map txMap;

	/**
	 * Maps a component instance key to a HashSet of ResourceHandle. The map is locked while an
	 * entry is looked up, added or removed. Each set is locked separately while it is changed or
	 * copied.
	 */
	protected Map component2resources;

	// ****************************************************************************************
	// Setup and cleanup
	// ****************************************************************************************

	public ComponentTransactionManagerKernlet()
	{
		setRunLevel(4);
		setName("J2EE Component Transaction Manager");
		txMap = new HashMap();
		component2resources = new HashMap();
	}

	// ****************************************************************************************
	// Kernlet impl...
	// ****************************************************************************************

	/**
	*	Looks up the transaction manager and publishes the ComponentTransactionManager service */
	protected void doInit() throws KernletInitException
	{
		super.doInit();

		// Every service method delegates to this manager, so init fails rather than publishing a
		// service that cannot work.
		txManager = getTransactionManager();
		if (txManager == null)
		{
			log.error("doInit(): Unable to lookup javax.transaction.TransactionManager");
			throw new KernletInitException(this, null, "Unable to lookup javax.transaction.TransactionManager");
		}

		BeanContextServices bcs = (BeanContextServices) getBeanContext();

		service = new ComponentTransactionManagerImpl();

		// addService returns false if the context did not add the service. Init then fails instead
		// of running without the service registered.
		boolean successful = bcs.addService(ComponentTransactionManager.class, service);
		if (!successful)
			throw new KernletInitException(this, null,
				"Failed to register implementation of ComponentTransactionManager  in parent context");

	}

	/**
	*	Remove the ComponentTransactionManager from the bean context */
	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();
		BeanContextServices bcs = (BeanContextServices) getBeanContext();

		// Revoke
		bcs.revokeService(ComponentTransactionManager.class, service, true);
	}

	// ****************************************************************************************
	// The implementation of ComponentTransactionManager, exposed as a service by the kernlet
	// Class must be public...
	// ****************************************************************************************

	/**
	* Delegates transaction manager request back to the J2EE server. ComponentTxManagerImpl implements
	* the transaction manager interface */
	public class ComponentTransactionManagerImpl
		implements ComponentTransactionManager, BeanContextServiceProvider
	{
		// BeanContextServiceProvider
		// Simple java beans service-bean provider
		// ***********************************************************************************

		public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
		{
			// There are no service selectors; getService ignores the selector anyway.
			return ArrayIterator.EMPTY;
		}

		public java.lang.Object getService(java.beans.beancontext.BeanContextServices bcs, java.lang.Object requestor, java.lang.Class serviceClass, java.lang.Object serviceSelector)
		{
			// Every requestor gets this same instance, so all state in it is shared across
			// components and threads.
			return this;
		}

		public void releaseService(java.beans.beancontext.BeanContextServices bcs, java.lang.Object requestor, java.lang.Object service)
		{
		}

		// UserTransaction
		// ***********************************************************************************

		public void begin() throws NotSupportedException, SystemException
		{
			if(log.isDebugEnabled())
				log.debug("begin");
			
			txManager.begin();
		}

		public void begin(int txtimeout)
			throws
			javax.transaction.NotSupportedException,
			javax.transaction.SystemException
		{
			// The lock keeps concurrent begin(int) calls through this service from interleaving
			// their set, begin and reset steps. Without it, one caller's reset could land between
			// another caller's set and begin.
			synchronized (txManager)
			{
				txManager.setTransactionTimeout(txtimeout);
				txManager.begin();
				// Per JTA, a timeout of 0 restores the default, so later plain begin() calls do
				// not inherit this timeout.
				txManager.setTransactionTimeout(0);
			}

		}

		/**
		 * Starts a transaction and activates in it the resources already stored for the calling
		 * component instance. When there is no current invocation block or instance key, no
		 * resources are enlisted.
		 */
		public void beginUserTransaction(int txtimeout)
			throws NotSupportedException, SystemException
		{
			begin(txtimeout);
			Transaction currentTx = getTransaction();
			// We should check that we dont have any reentrant calls back into the
			// same invocationblock !!!
			InvocationBlock ib = InvocationBlockUtil.currentInvocationBlock();
			if (ib != null)
			{
				Object instanceKey = ib.getInstanceKey();
				if (instanceKey != null)
				{
					enlistComponentResources(instanceKey, currentTx);
				}
			}
		}

		public void commit() throws
			javax.transaction.RollbackException,
			javax.transaction.HeuristicMixedException,
			javax.transaction.HeuristicRollbackException,
			java.lang.SecurityException,
			java.lang.IllegalStateException,
			javax.transaction.SystemException
		{
			if(log.isDebugEnabled())
				log.debug("commit");
			
			txManager.commit();
		}

		public int getStatus()
			throws javax.transaction.SystemException
		{
			return txManager.getStatus();
		}

		public Transaction getTransaction()
			throws javax.transaction.SystemException
		{
			return txManager.getTransaction();
		}

		public void resume(javax.transaction.Transaction tx)
			throws
			javax.transaction.InvalidTransactionException,
			java.lang.IllegalStateException,
			javax.transaction.SystemException
		{
			if(log.isDebugEnabled())
				log.debug("resume");
			
			txManager.resume(tx);
		}

		public void rollback() throws
			java.lang.IllegalStateException,
			java.lang.SecurityException,
			javax.transaction.SystemException
		{
			if(log.isDebugEnabled())
				log.debug("rollback");
			
			txManager.rollback();
		}

		public void setRollbackOnly()
			throws
			java.lang.IllegalStateException,
			javax.transaction.SystemException
		{
			if(log.isDebugEnabled())
				log.debug("setRollbackOnly");
			
			txManager.setRollbackOnly();
		}

		public void setTransactionTimeout(int seconds)
			throws
			javax.transaction.SystemException
		{
			txManager.setTransactionTimeout(seconds);
		}

		public Transaction suspend()
			throws
			javax.transaction.SystemException
		{
			if(log.isDebugEnabled())
				log.debug("suspend()");

			return txManager.suspend();
		}

		// Some service methods...
		// ***********************************************************************************

		public Collection getResourceCollectionCreateIfNone(Object instanceKey)
		{
			synchronized (component2resources)
			{
				Collection result = (Collection) component2resources.get(instanceKey);
				if (result == null)
				{
					result = new HashSet();
					component2resources.put(instanceKey, result);
				}
				return result;
			}
		}

		public Collection getResourceCollection(Object instanceKey)
		{
			synchronized (component2resources)
			{
				return (Collection) component2resources.get(instanceKey);
			}
		}

		/**
	 *	Removes the resource collection stored for the instance key */
		protected Collection removeResourceCollection(Object instanceKey)
		{
			synchronized (component2resources)
			{
				return (Collection) component2resources.remove(instanceKey);
			}
		}

		protected void handleResourceException(Exception ex, Object instanceKey, ResourceHandle rh, Transaction tx)
		{
			if(log.isDebugEnabled())
				log.debug(new StringBuffer("handleResourceException(): ex=<type=")
							.append(ex.getClass().getName())
							.append(", msg=")
							.append(ex.getMessage())
							.append(">, instanceKey=")
							.append(instanceKey)
							.append(", resourceHandle=")
							.append(rh)
							.append(", tx=")
							.append(tx)
							.toString()
							);

			Collection col = getResourceCollection(instanceKey);
			// The sets are plain HashSets, so every add, remove and copy locks the set itself.
			if (col != null) synchronized (col)
			{
				col.remove(rh);
			}
			// Might not succeed ?
			try
			{
				// The handle is being dropped, so a failed deactivate is only logged and the error
				// handling continues.
				rh.deactivate(tx, false);
			}
			catch (Exception e)
			{
				if(log.isDebugEnabled()) log.debug("handleResourceException(): tx.delistResource()  ignoring exception!"
					, e);
			}

			// A RollbackException reports nothing because the transaction is already rolled back.
			// Any other exception reports resourceManagerError on the handle.
			if (ex instanceof IllegalStateException)
			{
				// resource is not reusable, so we send resourceManagerError
				try
				{
					rh.resourceManagerError(ex);
				}
				catch (Exception e)
				{ // Ignore, cannot return message to app.server
				}
			}
			else
			if (ex instanceof javax.transaction.RollbackException)
			{
				// Transaction is rolled back, nothing is reported
			}
			else
			{
				// resource is not reusable so we try to kill it...
				try
				{
					rh.resourceManagerError(ex);
				}
				catch (Exception e)
				{ // Ignore, cannot return message to app.server
				}
			} // fi-else

		}

		// ***********************************************************************************

		/** Activates all resources stored for the instance key in the given transaction.
		*   If activating fails, the resource is removed and reported as failed */
		public void enlistComponentResources(Object instanceKey, Transaction tx)
		{
			if(log.isDebugEnabled())
			{
				log.debug(new StringBuffer("enlistComponentResources(): instanceKey=")
								.append(instanceKey)
								.append(", tx=")
								.append(tx)
								.toString()
								);
			}

			// Without a transaction there is nothing to activate, so a null tx is a no-op.
			if (tx == null)
				return; // nothing to enlist
			else
			{ // something to enlist
				Collection col = getResourceCollection(instanceKey);
				if (col != null)
				{ // there are resources stored for the component
					ResourceHandle[] resourceHandles = null;
					// The handles are copied under the lock and activated outside it.
					// handleResourceException removes failed handles from this same set, which
					// would break an iteration over the live set.
					synchronized (col)
					{
						resourceHandles = new ResourceHandle[col.size()];
						col.toArray(resourceHandles);
					}
					// Copy out, we dont enlist sync'ed!
					for (int n = 0; n < resourceHandles.length; n++)
					{
						ResourceHandle rh = resourceHandles[n];
						try
						{
							// A failing handle is removed and reported, and the loop goes on with
							// the remaining handles.
							rh.activate(tx);
						}
						catch (Exception ex)
						{
							handleResourceException(ex, instanceKey, rh, tx);
						} // end of catch
					} // end of for ()
				} // end there are resources

			} // end something to enlist

		}

		/** Deactivates all resources stored for the instance key in the given transaction */
		public void delistComponentResources(Object instanceKey, Transaction tx, boolean suspend)
		{
			if(log.isDebugEnabled())
			{
				log.debug(new StringBuffer("delistComponentResources(): instanceKey=")
								.append(instanceKey)
								.append(", tx=")
								.append(tx)
								.append(", suspend=")
								.append(suspend)
								.toString()
								);
			}
			
			if (tx == null)
				return; // nothing to delist
			else
			{ // something to delist
				Collection col = getResourceCollection(instanceKey);
				// A null tx, an unknown key or an empty set all return without touching any
				// handle.
				if (col == null || col.size() == 0)
					return;
				else
				{
					// there are resources enlisted to delist
					ResourceHandle[] resourceHandles = null;
					synchronized (col)
					{
						resourceHandles = new ResourceHandle[col.size()];
						col.toArray(resourceHandles);
					}

					// The copied array is used for the same reason as in enlistComponentResources:
					// failures remove handles from the live set.
					for (int n = 0; n < resourceHandles.length; n++)
					{
						ResourceHandle rh = resourceHandles[n];
						try
						{
							rh.deactivate(tx, suspend);
						}
						catch (Exception ex)
						{
							handleResourceException(ex, instanceKey, rh, tx);
						} // end of catch
					} // end of for ()
				} // end there are resources

			} // end something to delist
		}

		public void componentDestroyed(Object instanceKey)
		{
			if(log.isDebugEnabled())
				log.debug(new StringBuffer("componentDestroyed(), instanceKey=")
								.append(instanceKey)
								.toString()
								);
			
			// The entry is removed first, so later lookups for this key find no resources even if
			// a handle fails below.
			Collection resources = removeResourceCollection(instanceKey);
			if (resources == null || resources.size() == 0)
				return;
			else
			{
				Iterator i = resources.iterator();
				while (i.hasNext())
				{
					ResourceHandle rh = (ResourceHandle) i.next();
					try
					{
						// A ResourceException from one handle does not stop the others from being
						// told.
						rh.componentDestroyed();
					}
					catch (ResourceException e)
					{
						// Ignored, continue with the next resource
						continue;
					}
				}
			}
		}

		/** Returns a UserTransaction instance that enlists the created resources
		*	in the component in the transaction */
		public UserTransaction getUserTransaction()
		{
			// A new wrapper is returned on each call. Its begin() goes through
			// beginUserTransaction, so stored resources join the transaction.
			return new ComponentUserTransaction(this);
		}

		public void unregisterResourceHandle(ResourceHandle rh)
		{
			if(log.isDebugEnabled())
			{
				log.debug(new StringBuffer("unregisterResourceHandle(), resourceHandle=")
								.append(rh)
								.toString()
								);
			}
			
			// The handle is found under its own instance key. If that key has no set, nothing
			// happens.
			Collection resources = getResourceCollection(rh.getInstanceKey());
			if (resources != null)
			{
				synchronized (resources)
				{
					resources.remove(rh);
				}
			}
		}

		// JCA/EIS related

		public void localTransactionCommitted(ConnectionEvent e)
		{
			if(log.isDebugEnabled())
				log.debug("localTransactionCommitted(): ");
		}

		public void localTransactionRolledback(ConnectionEvent e)
		{
			if(log.isDebugEnabled())
				log.debug("localTransactionRolledback(): ");
		}

		public void localTransactionStarted(ConnectionEvent e)
		{
			if(log.isDebugEnabled())
				log.debug("localTransactionStarted(): ");
		}

		public void connectionCreated(ResourceHandle resourceHandle) throws ResourceException
		{
			if(log.isDebugEnabled())
			{
				log.debug(new StringBuffer("connectionCreated(): resourceHandle=")
								.append(resourceHandle)
								.toString()
								);
			}
			
			// We get the current tx
			try
			{
				// If the current transaction cannot be looked up, the handle is not registered.
				txManager.getTransaction();
			}
			catch (Exception e)
			{
				log.error("connectionCreated(): Unable to get current tx", e);
				return;
			}

			// We get the collection for the resource handle
			Collection resources = getResourceCollectionCreateIfNone(resourceHandle.getInstanceKey());
			if (resources != null)
			{ // there are collection resources
				synchronized (resources)
				{
					resources.add(resourceHandle);
				}
			}
		}

	} // end class ComponentTransactionManagerImpl



}
