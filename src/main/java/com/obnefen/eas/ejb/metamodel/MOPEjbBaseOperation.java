/*
 * Holds what every MOP operation shares beyond the plain operation model: the transaction strategy
 * the container applies, default answers for the kind flags, the test for application exceptions,
 * and running invocation statistics. updateStatistics writes the statistics fields only under the
 * object's lock, and synchronized getters read them, so a reader sees one complete update at a
 * time. Subclasses override the flags they change, such as the home or callback kinds.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.impl.DefaultEjbOperation;
import com.obnefen.eas.ejb.api.TxStrategy;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * State and defaults shared by the home and instance operations of the MOP: the transaction
 * strategy, the kind flags and the invocation statistics.
 */
abstract class MOPEjbBaseOperation extends DefaultEjbOperation implements MOPEjbOperation
{
	/**
	 * DefaultMOP compares this by identity with the Required strategy to decide whether a call may
	 * take the delivering transaction.
	 */
	protected TxStrategy txStrategy;

	/**
	 * Counters, plus times in milliseconds as DefaultMOP measures them; all are guarded by this
	 * object's lock.
	 */
	protected long totalInvocations;
	protected long totalInvocationTime;
	protected long minInvocationTime;
	protected long maxInvocationTime;
	protected long userErrorInvocations;
	protected long systemErrorInvocations;

	public void setTxStrategy(TxStrategy txStrategy)
	{
		this.txStrategy = txStrategy;
	}

	public TxStrategy getTxStrategy()
	{
		return txStrategy;
	}

	public boolean isAPICallbackOperation()
	{
		return false;
	}

	public boolean isLocalOperation()
	{
		return !isRemoteOperation();
	}

	public boolean isEJBContextOperation()
	{
		return false;
	}

	public boolean isAPIOperation()
	{
		return false;
	}

	public boolean isEjbTimeoutOperation()
	{
		return false;
	}

	/**
	 * An application exception is a checked exception, other than a RemoteException, that the
	 * bean method or the home/component interface method declares.
	 */
	public boolean isApplicationException(Throwable t)
	{
		// Errors, runtime exceptions and RemoteException never count, whatever is declared. For
		// example, a FinderException declared by the home method counts, but an EJBException never
		// does.
		if (!(t instanceof Exception) || t instanceof RuntimeException || t instanceof RemoteException)
			return false;

		// Both the bean method and the home interface method are checked, and either may be null.
		return isDeclared(method, t) || isDeclared(homeInterfaceMethod, t);
	}

	private static boolean isDeclared(Method m, Throwable t)
	{
		if (m == null)
			return false;

		Class[] declared = m.getExceptionTypes();
		for (int i = 0; i < declared.length; i++)
		{
			// isInstance also accepts subclasses, so declaring Exception makes every checked
			// exception an application exception.
			if (declared[i].isInstance(t))
				return true;
		}
		return false;
	}

	public synchronized void updateStatistics(long invocationTime, Throwable userError, Throwable systemError)
	{
		// min starts at 0, so the first call sets it unconditionally. For example, times 5, 3 and
		// 8 give min 3, max 8 and total 16 over 3 calls.
		if (totalInvocations == 0 || invocationTime < minInvocationTime)
			minInvocationTime = invocationTime;
		if (invocationTime > maxInvocationTime)
			maxInvocationTime = invocationTime;

		totalInvocations++;
		totalInvocationTime += invocationTime;

		// A call counts as both a user and a system error when both throwables are passed.
		if (userError != null)
			userErrorInvocations++;
		if (systemError != null)
			systemErrorInvocations++;
	}

	public synchronized long getTotalInvocations()
	{
		return totalInvocations;
	}

	public synchronized long getTotalInvocationTime()
	{
		return totalInvocationTime;
	}

	public synchronized long getMinInvocationTime()
	{
		return minInvocationTime;
	}

	public synchronized long getMaxInvocationTime()
	{
		return maxInvocationTime;
	}

	public synchronized long getUserErrorInvocations()
	{
		return userErrorInvocations;
	}

	public synchronized long getSystemErrorInvocations()
	{
		return systemErrorInvocations;
	}
}
