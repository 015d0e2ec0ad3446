package com.obnefen.eas.api.service;

import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;

/**
 * Told about each step of a JTS transaction: creation, the prepare, commit and rollback of the
 * transaction and of each resource, destruction, and recovery. The JTSKernlet offers the installed
 * listener as a service; NullJTSEventListener is the do-nothing default.
 */
public interface JTSEventListener {

	void created(otid_t tid);

	void willPrepareTransaction(otid_t tid, int numResources);

	void willPrepareResource(otid_t tid, int resourceNumber);

	/**
	 * ex is null when the resource voted without failing.
	 */
	void didPrepareResource(otid_t tid, int resourceNumber, Vote result, Exception ex);

	void didPrepareTransaction(otid_t tid, boolean commit);

	void willCommitTransaction(otid_t tid, int numResources);

	void willCommitResource(otid_t tid, int resourceNumber);

	void didCommitResource(otid_t tid, int resourceNumber, Exception ex);

	void didCommitTransaction(otid_t tid);

	void willRollbackTransaction(otid_t tid, int numResources);

	void willRollbackResource(otid_t tid, int resourceNumber);

	void didRollbackResource(otid_t tid, int resourceNumber, Exception ex);

	void didRollbackTransaction(otid_t tid);

	void destroyed(otid_t tid);

	void recoveryWillCommit(otid_t otid);

	void recoveryDidCommit(otid_t otid, Exception ex);

	void recoveryWillRollback(otid_t otid);

	void recoveryDidRollback(otid_t otid, Exception ex);

	void recoveryWillUnprepare(otid_t otid);

	void recoveryDidUnprepare(otid_t otid, Exception ex);
}
