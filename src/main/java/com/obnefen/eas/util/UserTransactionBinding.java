package com.obnefen.eas.util;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
* This class is a wrapper around javax.transaction.UserTransaction
* The underlying javax.transaction.UserTransaction is not obtained from the kernlet until
* the first method that needs it is invoked.
* Recommended usage:
*
* <code>
* UserTransactionBinding userTransaction = new UserTransactionBinding(easKernlet);
* userTransaction.begin();
* userTransaction.commit();
*   
* </code>
*
*/

class UserTransactionBinding implements UserTransaction {

	AbstractEASKernlet easKernlet;
	UserTransaction userTransaction;
	boolean initialized=false;
	
	/**
     * Initializes the UserTransaction in the first usage.
     */
	private void init() {
		if(initialized)return;
		// The flag is set before the lookup, so a lookup that throws is not retried on later calls
		// and userTransaction stays null.
		initialized=true;
		// A transaction already assigned to the field is kept, and the kernlet is then never
		// asked.
		if(userTransaction==null)userTransaction=easKernlet.getUserTransaction(true);
	}

	public UserTransactionBinding(AbstractEASKernlet easKernlet) {
		this.easKernlet=easKernlet;
	}
	
	public void begin() throws NotSupportedException, SystemException {
		// Every delegating method calls init() first, so the kernlet is asked for the transaction
		// on first use, not at construction.
		init();
		userTransaction.begin();
	}
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
		init();
		userTransaction.commit();
	}
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		init();
		userTransaction.rollback();
	}
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		init();
		userTransaction.setRollbackOnly();
	}
	public int getStatus() throws SystemException {
		init();
		return userTransaction.getStatus();
	}
	public void setTransactionTimeout(int timeout) throws SystemException {
		init();
		userTransaction.setTransactionTimeout(timeout);
	}
	
}
