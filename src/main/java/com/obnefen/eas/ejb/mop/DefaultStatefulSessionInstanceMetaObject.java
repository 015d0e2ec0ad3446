package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;
import com.obnefen.util.Command;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * InstanceMetaObject for stateful sessions.
 */
public class DefaultStatefulSessionInstanceMetaObject extends DefaultInstanceMetaObject
{
	private static final Category log = Category.getInstance(DefaultStatefulSessionInstanceMetaObject.class);

	/** if the EJB uses bean-managed transactions, this variable holds the transaction after the previous business method completed. */
	protected Transaction userTransaction;

	/** Current invocation block; null if EJB not in business method */
	protected EjbInvocationBlock activeInvocationBlock;

	/** True if the EJB uses container-managed transactions; set by the constructor */
	protected boolean isContainerManagedTx = false;

	/** If session instance timed out this flag is set to true */
	protected boolean isTimedOut = false;

	/** If session meta-object is in use this flag is set to true */
	protected boolean isActive = false;

	/** Session timeout time in miliseconds */
	protected long idleTime;

	// ---------------------------------------------------------------------------------------
	// Interface implementation: InstanceMetaObject
	// ---------------------------------------------------------------------------------------

	/**
	 * Unset current base-level EJB instance.
	 */
	public void unsetBaselevelInstance()
	{
		baselevelInstance = null;
	}

	/**
	 * Handle an invocation block dispatched to this meta-object.
	 */
	public void handleInvocation(final EjbInvocationBlock ib)
	{
		if (log.isDebugEnabled())
			log.debug("handleInvocation: " + ib.getEjbID() + "; activeInvocationBlock=" + activeInvocationBlock);

		// Schedule timeout of this session. It can only be timed out after idle-time.

		final MOP mop = ib.getMOP();
		final EjbID ejbId = ib.getEjbID();

		if (log.isDebugEnabled())
			log.debug("Scheduling timeout at " + new Date(System.currentTimeMillis() + idleTime) + " for ejb id " + ejbId);

		// Each call, even one that fails below, schedules a timeout idleTime ms from now under
		// this EJB id. The command runs later on the timer's thread, so it must take this
		// meta-object's lock before reading isActive.
		mop.getTimer().schedule(idleTime, ejbId, new Command()
		{
			public void execute()
			{
				try
				{
					// This is the same monitor that guards the isTimedOut and isActive checks
					// below. A timeout therefore either sees a running call and backs off, or
					// marks the session timed out before the call can start.
					synchronized (DefaultStatefulSessionInstanceMetaObject.this)
					{
						// If this session instance is active, postpone the timeout by another idle-time

						if (isActive)
						{
							if (log.isDebugEnabled())
								log.debug("Postponing time out for ejb id " + ejbId + " because of active invocation");

							mop.getTimer().schedule(idleTime, ejbId, this);
							return;
						}

						if (log.isDebugEnabled())
							log.debug("Session timed out, ejb id: " + ejbId);

						// Nothing here ever clears isTimedOut. Every later call on this instance
						// fails with a no-such-object exception.
						isTimedOut = true;
						unsetBaselevelInstance();

						mop.unregisterSessionInstanceMetaObject(ejbId);
					}
				}
				catch (Exception ex)
				{
					log.error("Exception handling session timeout", ex);
				}
			}
		});

		// Fail immediately if the session has timed out

		synchronized (this)
		{
			// Remote callers get java.rmi.NoSuchObjectException and local callers get
			// NoSuchObjectLocalException, matching the view they hold.
			if (isTimedOut)
			{
				if (ib.isRemoteInvocation())
					ib.setSystemException(new java.rmi.NoSuchObjectException(ejbId.toString()));
				else
					ib.setSystemException(new javax.ejb.NoSuchObjectLocalException(ejbId.toString()));

				return;
			}

			// isActive is set for API operations too, so they also hold off the timeout. Only
			// non-API operations claim activeInvocationBlock below.
			isActive = true;
		}

		// At this point the invocation block will be either executed or fails for some reason.
		// Nothing can be done to the EJB while 'activeInvocationBlock' is non-null.

		if (!ib.getEjbOperation().isAPIOperation())
		{
			synchronized (this)
			{
				// A second business call that arrives while one is running is rejected, not
				// queued.
				if (activeInvocationBlock != null)
				{
					String msg = "Stateful Session EJB not allowed to make concurrent calls: <ejb-name=" + ejbComponent.getName() + ", impl-class: " + ejbComponent.getImplementationClass().getName() + ", id=" + ejbId + ">";

					if (ib.isRemoteInvocation())
						ib.setSystemException(new RemoteException(msg));
					else
						ib.setSystemException(new EJBException(msg));

					return;
				}

				activeInvocationBlock = ib;
			}
		}

		boolean discardInstance = false;
		try
		{
			// Inject the base-level instance.

			ib.setInstance((EnterpriseBean) baselevelInstance);

			// Execute security facet before invocation - if access is denied stop right here.

			securityFacet.beforeInvocation(ib);

			if (!ib.failed())
			{
				// Save current JDBC connections on call-stack & include only the
				// newly obtained ones.

				JdbcPoolKernlet.pushInvocation();

				// Get user transaction if bean-managed. Clear any previous transaction
				// if it is no longer active.

				if (!isContainerManagedTx)
				{
					if (userTransaction != null)
					{
						// If getStatus throws, status stays STATUS_UNKNOWN. That counts as not
						// active, so the stored transaction is dropped.
						int status = Status.STATUS_UNKNOWN;
						try
						{
							status = userTransaction.getStatus();
						}
						catch (Exception e)
						{
						}

						if (status != Status.STATUS_ACTIVE)
							userTransaction = null;
					}

					// A bean-managed transaction left active by the previous call is passed on
					// here. Null means the call starts with no transaction.
					ib.setTransaction(userTransaction);
				}

				// Execute transaction facet - Injects transaction.
				// if startup fails this may cause the transaction to rollback...

				transactionFacet.beforeInvocation(ib);

				if (!ib.failed())
				{
					// We can now safely invoke the EJB. Errors are caught and handled later on
					// so processing can continue - the active transaction must be handled as well.

					invoke(ib.getEjbOperation(), ib);

					// Chek if a new bean-managed transaction has started...

					if (!isContainerManagedTx)
					{
						// NOTE: It may have rolled back by now!

						try
						{
							// Keep whatever transaction is current after the call so the next call
							// on this session can continue it. It may already be rolled back; the
							// status check above drops it on the next call.
							userTransaction = ((TransactionManager) mop.getComponentTransactionManager()).getTransaction();
						}
						catch (Exception e)
						{
							// Clear potential invalid user transaction.

							userTransaction = null;
							log.error("Failed to get active transaction on bean-managed-tx ejb <name=" + ejbComponent.getName() + ", impl-class=" + ejbComponent.getImplementationClass().getName(), e);
						}
					}
				}

				// Handle any exceptions thrown. Instance may need to be discarded.

				if (ib.failed())
				{
					// This runs before JDBC cleanup and transactionFacet.afterInvocation, so both
					// see the final failure state.
					discardInstance = handleException(ib);
				}

				// Close open JDBC connections. In case the user has messed up.

				handleOpenJdbcConnections(JdbcPoolKernlet.popInvocation());

				// Call transaction facet with error info from EJB invocation.

				transactionFacet.afterInvocation(ib);
			}

			// Finally call security facet as well.

			securityFacet.afterInvocation(ib);
		}
		finally
		{
			// Clearing happens in finally, so an exception from a facet or from invoke still
			// leaves the session free for later calls.
			synchronized (this)
			{
				if (!ib.getEjbOperation().isAPIOperation())
					activeInvocationBlock = null;

				isActive = false;
			}

			// A discarded instance has its pending timeout cancelled and its registration removed.
			// This happens after the lock is released.
			if (discardInstance)
			{
				mop.getTimer().cancel(ejbId);
				mop.unregisterSessionInstanceMetaObject(ejbId);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Subclass may override/extend
	// ---------------------------------------------------------------------------------------

	/**
	 * Close JDBC connections created within invocation block.
	 * <p>
	 * For container-managed transactions, this handler must always close open connections.
	 */
	protected void handleOpenJdbcConnections(final Collection openConnections)
	{
		// Only container-managed sessions have leftover connections closed here. Bean-managed
		// sessions keep theirs after the call.
		if (((EjbSessionComponent) ejbComponent).getTransactionType() == EjbSessionComponent.TX_TYPE_CONTAINER)
			super.handleOpenJdbcConnections(openConnections);
	}

	// ---------------------------------------------------------------------------------------
	// Public constructor
	// ---------------------------------------------------------------------------------------

	/**
	 * Create new session instance meta-object.
	 */
	public DefaultStatefulSessionInstanceMetaObject(final MOPEjbComponent ec)
	{
		super(ec);

		if (((EjbSessionComponent) ec).getTransactionType() == EjbSessionComponent.TX_TYPE_CONTAINER)
			isContainerManagedTx = true;
		else
			isContainerManagedTx = false;

		// idleTime is read once at construction. Every timeout scheduled by this instance uses
		// this value.
		idleTime = ((EjbStatefulSessionComponent) ejbComponent).getIdleTime();
	}

	public boolean isInstanceMetaObject()
	{
		return true;
	}

	public boolean isHomeMetaObject()
	{
		return false;
	}

}
