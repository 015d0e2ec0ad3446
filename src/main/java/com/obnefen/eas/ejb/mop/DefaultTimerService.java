package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.Timer;
import javax.ejb.TimerService;

/**
 * Implementation of the {@link TimerService} interface.
 */
public class DefaultTimerService implements TimerService
{
	// ---------------------------------------------------------------------------------------
	// Valued selectors
	// ---------------------------------------------------------------------------------------

	static final String SEL_EJB_LOAD = "ejbLoad()";
	/**
	 * checkAccess compares selectors with ==, so these constants must be the very String objects
	 * the operations return.
	 */
	static final String SEL_EJB_STORE = "ejbStore()";
	static final String SEL_ON_MESSAGE = "onMessage(javax.jms.Message)";

	// ---------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------

	EjbTimerService ejbTimerService;

	// Containter component ID! NOT the EJB's ID!

	Object ejbContainerId;

	// ---------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------

	DefaultTimerService(final EjbTimerService ejbTimerService, final Object ejbContainerId)
	{
		this.ejbTimerService = ejbTimerService;
		this.ejbContainerId = ejbContainerId;
	}

	// ---------------------------------------------------------------------------------------
	// Common checks
	// ---------------------------------------------------------------------------------------

	/**
	 * Get current invocation block.
	 */
	protected static InvocationBlock getIB()
	{
		return (InvocationBlock) InvocationBlock.currentInvocationBlock.get();
	}

	/**
	 * Get current EJB operation; null if none.
	 */
	protected static MOPEjbOperation getOperation(InvocationBlock ib)
	{
		// A null block or a non-EJB block yields null, because instanceof is false for both.
		return (ib instanceof EjbInvocationBlock ? ((EjbInvocationBlock) ib).getEjbOperation() : null);
	}

	/**
	 * Get current EJB component; null if none.
	 */
	protected static EjbComponent getComponent(InvocationBlock ib)
	{
		return (ib instanceof EjbInvocationBlock ? ((EjbInvocationBlock) ib).getEjbComponent() : null);
	}

	/**
	 * Get current EJB id; null if none.
	 */
	protected static EjbID getEjbID(InvocationBlock ib)
	{
		return (ib instanceof EjbInvocationBlock ? ((EjbInvocationBlock) ib).getEjbID() : null);
	}

	/**
	 * {@link TimerService} operations may only be invoked in
	 * <ol>
	 * <li>session & mdb ejb-methods (onMessage, business-methods, lifecycle callbacks)</li>
	 * <li>timer callback dispatch</li>
	 * </ol>
	 */
	protected static void checkAccess(Timer timer) throws IllegalStateException
	{
		InvocationBlock ib = getIB();
		MOPEjbOperation op = getOperation(ib);
		EjbComponent comp = getComponent(ib);

		// With no EJB context, every check is skipped and the call is allowed.
		if (comp == null || op == null)
		{
			// No check possible... probably a timer callback

			return;
		}

		// Not valid.

		if (op.isHomeOperation() && op.isBusinessOperation())
		{
			// This test must come before the general business check. Home business methods also
			// count as business operations and would otherwise be allowed.
			throw new IllegalStateException("javax.ejb.Timer operations not allowed from home business method");
		}

		// Not valid.

		if (op.isFindOperation())
		{
			throw new IllegalStateException("javax.ejb.Timer operations not allowed from ejbFindXXX methods");
		}

		// Valid.

		if (op.isBusinessOperation() || op.isRemoveOperation() || op.isEjbTimeoutOperation())
		{
			return;
		}

		// Create operations may use the timer service only during the post-create step, not during
		// the create step itself.
		if (op.isCreateOperation() && ((EjbInvocationBlock) ib).isInPostCreateMethod())
			return;
		if (op.getSelector() == SEL_EJB_LOAD || op.getSelector() == SEL_EJB_STORE)
			return;
		if (op.getSelector() == SEL_ON_MESSAGE)
			return;

		// Any operation not matched above is refused.
		throw new IllegalStateException("Timer method not allowed in this state");
	}

	protected String getAppName(InvocationBlock ib)
	{
		if (ib instanceof EjbInvocationBlock)
		{
			// This cast requires the component's owner to be a J2EEModule.
			J2EEModule module = (J2EEModule)((EjbInvocationBlock) ib).getEjbComponent().getOwner();
			return module.getDeployedAppName();
		}
		else
		{
			return null;
		}
	}
	
	// ---------------------------------------------------------------------------------------
	// Interface Implementation: TimerService
	// ---------------------------------------------------------------------------------------

	/**
	 * Create a non-recurring timer that expires after a specified duration.
	 */
	public Timer createTimer(long duration, Serializable info) throws IllegalArgumentException, IllegalStateException, EJBException
	{
		// Arguments are checked before access here, but the recurring variant checks access first.
		// With both a bad duration and a bad state, the two overloads throw different exceptions.
		if (duration <= 0)
			throw new IllegalArgumentException("Duration must be positive");

		// Check if TS can be accessed.

		checkAccess(null);

		// Create timer.

		InvocationBlock ib = getIB();

		// Timers are keyed by container id, application name and EJB id. The last two are null
		// when there is no EJB invocation block.
		return ejbTimerService.createTimer(ejbContainerId, getAppName(ib), getEjbID(ib), duration, info);
	}

	/**
	 * Create a recurring timer that first expires after a specified duration, and continues to expire at an interval specified by the interval argument.
	 */
	public Timer createTimer(long duration, long interval, Serializable info) throws IllegalArgumentException, IllegalStateException, EJBException
	{
		checkAccess(null);

		if (duration <= 0 || interval <= 0)
			throw new IllegalArgumentException("Duration and interval must both be positive");

		InvocationBlock ib = getIB();

		return ejbTimerService.createTimer(ejbContainerId, getAppName(ib), getEjbID(ib), duration, interval, info);
	}

	/**
	 * Create a non-recurring timer that expires at the time specified by the expiration argument.
	 */
	public Timer createTimer(Date expiration, Serializable info) throws IllegalArgumentException, IllegalStateException, EJBException
	{
		if (expiration == null)
			throw new IllegalArgumentException("Expiration cannot be null");

		checkAccess(null);

		InvocationBlock ib = getIB();

		return ejbTimerService.createTimer(ejbContainerId, getAppName(ib), getEjbID(ib), expiration, info);
	}

	/**
	 * Create a recurring timer whose first expiration occurs at a given point in time and whose subsequent expirations occur at a specified interval.
	 */
	public Timer createTimer(Date expiration, long interval, Serializable info) throws IllegalArgumentException, IllegalStateException, EJBException
	{
		if (expiration == null)
			throw new IllegalArgumentException("Expiration cannot be null");

		if (interval <= 0)
			throw new IllegalArgumentException("Interval must be positive");

		checkAccess(null);

		InvocationBlock ib = getIB();

		return ejbTimerService.createTimer(ejbContainerId, getAppName(ib), getEjbID(ib), expiration, interval, info);
	}

	/**
	 * Get all active timers associated with the bean's timed object.
	 */
	public Collection getTimers() throws IllegalStateException, EJBException
	{
		checkAccess(null);

		InvocationBlock ib = getIB();

		// Timers are looked up under the same keys used to create them, so calls outside an EJB
		// block look up a null application name and id.
		return ejbTimerService.getTimers(ejbContainerId, getAppName(ib), getEjbID(ib));
	}
}
