/*
 * Extends the JTA TransactionManager with begin variants taking a timeout, one of them for user
 * transactions. It also adds bookkeeping that ties resources to components: enlisting and
 * delisting a component's resources against a Transaction, listing them, a notice when the
 * component is destroyed, and registering or unregistering resource handles as connections are
 * created.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.resource.ResourceHandle;

import java.util.Collection;

import javax.resource.ResourceException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public interface ComponentTransactionManager extends TransactionManager {
	
	void begin(int timeout) throws NotSupportedException, SystemException;
	void beginUserTransaction(int timeout) throws NotSupportedException, SystemException;
	
	void enlistComponentResources(Object component, Transaction tx);
	void delistComponentResources(Object component, Transaction tx, boolean faulted);
	void componentDestroyed(Object component);
	
	Collection getResourceCollection(Object component);
	
	UserTransaction getUserTransaction();

	void connectionCreated(ResourceHandle resource) throws ResourceException;

	void unregisterResourceHandle(ResourceHandle handle);
}
