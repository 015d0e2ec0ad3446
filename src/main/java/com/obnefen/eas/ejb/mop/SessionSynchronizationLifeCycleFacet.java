/*
 * Forwards transaction lifecycle events to a bean that implements SessionSynchronization.
 * afterBegin calls the bean directly and records any failure on the invocation block instead of
 * throwing. beforeCompletion calls the bean directly, and only when the transaction is not
 * rollback-only. afterCompletion goes through the MOP's callback invocation and rethrows any
 * recorded failure to its caller.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatefulSessionComponent;

import java.rmi.RemoteException;

import javax.ejb.EnterpriseBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;

import org.apache.log4j.Category;

/**
 * Session-synchronization lifecycle callbacks.
 */
public class SessionSynchronizationLifeCycleFacet extends AbstractLifeCycleFacet
{
	private static final Category log = Category.getInstance(SessionSynchronizationLifeCycleFacet.class);

	// ---------------------------------------------------------------------------------------
	// Interface implementation: LifeCycleFacet
	// ---------------------------------------------------------------------------------------

	/**
	 * Call session-synchronization.afterBegin.
	 */
	public void afterBegin(EjbInvocationBlock ib)
	{
		if (log.isDebugEnabled())
			log.debug("afterBegin begin");

		// The cast sits outside the try, so an instance that does not implement
		// SessionSynchronization throws ClassCastException to the caller instead of being recorded
		// on the block.
		SessionSynchronization ss = (SessionSynchronization) ib.getInstance();

		try
		{
			ss.afterBegin();
		}
		catch (RemoteException e)
		{
			// A RemoteException from the bean is kept as a user exception. Any other Exception
			// becomes a system exception below, and Errors are not caught.
			ib.setUserException(e);
		}
		catch (Exception e)
		{
			ib.setSystemException(new RemoteException("Illegal exception thrown from SessionSynchronization.afterBegin: " + e.getClass().getName() + ": " + e.getMessage()));
		}

		if (log.isDebugEnabled())
			log.debug("afterBegin end");
	}

	/**
	 * Call session-synchronization.beforeCompletion.
	 */
	public void beforeCompletion(EjbID ejbid, InstanceMetaObject mo, Object instance, boolean rollBackOnly) throws Throwable
	{
		if (log.isDebugEnabled())
			log.debug("beforeCompletion begin");

		// When the transaction is marked rollback-only, the bean is not asked to prepare for
		// commit. Exceptions from beforeCompletion propagate unchanged to the caller.
		if (!rollBackOnly)
		{
			SessionSynchronization ss = (SessionSynchronization) instance;

			ss.beforeCompletion();
		}

		if (log.isDebugEnabled())
			log.debug("beforeCompletion end");
	}

	/**
	 * Call session-synchronization.afterCompletion through a container callback invocation.
	 */
	public void afterCompletion(EjbID ejbid, InstanceMetaObject mo, Object instance, int status) throws Throwable
	{
		if (log.isDebugEnabled())
			log.debug("afterCompletion begin, status=" + status + ", isCommitted=" + (status == Status.STATUS_COMMITTED));

		MOPEjbStatefulSessionComponent ejbComponent = (MOPEjbStatefulSessionComponent) mo.getEjbComponent();

		// Passes Boolean.TRUE only for STATUS_COMMITTED; every other status, such as
		// STATUS_ROLLEDBACK, gives Boolean.FALSE.
		EjbInvocationBlock localIb = ejbComponent.getMOP().invokeCallback(ejbComponent, ejbid, (EnterpriseBean) instance, ejbComponent.getMOPEjbAfterCompletionOperation(), new Object[]
		{
			(status == Status.STATUS_COMMITTED ? Boolean.TRUE : Boolean.FALSE)
		});

		// Any throwable errors are thrown to the caller - transaction manager

		if (localIb.failed())
		{
			// The system exception takes precedence over the user exception. If a failed block
			// carries neither, nothing is thrown.
			Throwable e = localIb.getSystemException();

			if (e != null)
				throw e;

			e = localIb.getUserException();

			if (e != null)
				throw e;
		}

		if (log.isDebugEnabled())
			log.debug("afterCompletion end");
	}
}
