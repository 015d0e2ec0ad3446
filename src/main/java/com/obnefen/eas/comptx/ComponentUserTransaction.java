/*
 * Gives components a UserTransaction that starts transactions through the component manager's
 * beginUserTransaction, passing the stored timeout so the component's resources get enlisted.
 * Commit, rollback, setRollbackOnly and getStatus cast the manager to TransactionManager, so the
 * supplied manager must implement that interface too, or each call throws ClassCastException.
 */
package com.obnefen.eas.comptx;

import com.obnefen.eas.api.service.ComponentTransactionManager;

import java.io.Serializable;

import javax.transaction.UserTransaction;

public class ComponentUserTransaction implements UserTransaction, Serializable
{

	private ComponentTransactionManager txManager;

	/**
	 * Being transient, the timeout comes back as 0 after deserialization, and JTA treats 0 as the
	 * default timeout.
	 */
	private transient int txTimeout = 0;

	public ComponentUserTransaction(ComponentTransactionManager txManager)
	{
		this.txManager = txManager;
	}

	public void begin()
		throws javax.transaction.NotSupportedException, javax.transaction.SystemException
	{
		txManager.beginUserTransaction(txTimeout);
	}

	public void commit()
		throws
		javax.transaction.RollbackException,
		javax.transaction.HeuristicMixedException,
		javax.transaction.HeuristicRollbackException,
		java.lang.SecurityException,
		java.lang.IllegalStateException,
		javax.transaction.SystemException
	{
		((javax.transaction.TransactionManager) txManager).commit();
	}

	public void rollback()
		throws
		java.lang.IllegalStateException,
		java.lang.SecurityException,
		javax.transaction.SystemException
	{
		((javax.transaction.TransactionManager) txManager).rollback();
	}

	public void setRollbackOnly()
		throws
		java.lang.IllegalStateException,
		javax.transaction.SystemException
	{
		((javax.transaction.TransactionManager) txManager).setRollbackOnly();
	}
	public int getStatus()
		throws
		javax.transaction.SystemException
	{
		return ((javax.transaction.TransactionManager) txManager).getStatus();
	}
	public void setTransactionTimeout(int seconds)
		throws javax.transaction.SystemException
	{
		// Negative input is clamped, so -5 stores 0. The value takes effect only at the next
		// begin().
		if (seconds < 0)
			txTimeout = 0;
		else
			txTimeout = seconds;
	}

}
