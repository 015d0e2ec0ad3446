package com.obnefen.eas.jts;

import com.obnefen.eas.api.service.JTSEventListener;

import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;

/**
 * The NullJTSEventListener is the do-nothing JTSEventListener class. It is
 * installed by default by the JTSKernlet.
 */
public class NullJTSEventListener
		implements
			JTSEventListener
{

	/* *** *** *** Transaction Creation and Destruction *** *** *** */

	/**
	 * This method is called when the a new transaction is created.
	 *
	 * @param tid - the transaction identifier
	 */
	public void created(otid_t tid)
	{
	}

	/* *** *** *** Transaction Prepare *** *** *** */

	/**
	 * This method is called when the transaction will be prepared.
	 * The method is called before any of the resources are prepared.
	 *
	 * @param tid - the transaction identifier
	 * @param numResources - number of resources in transaction
	 */
	public void willPrepareTransaction(otid_t tid, int numResources)
	{
	}

	/**
	 * This method is called before a resource is prepared.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being prepared
	 */
	public void willPrepareResource(otid_t tid, int resourceNumber)
	{
	}

	/**
	 * This method is called after a resource has been prepared. If any
	 * "ex" parameter is passed it means that prepare for the transaction
	 * has failed.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being finished
	 * @param result - the vote given by the resource
	 * @param ex - any thrown exception; 'null' if SUCCESS
	 */
	public void didPrepareResource(otid_t tid, int resourceNumber,
			Vote result, Exception ex)
	{
	}

	/**
	 * This method is called when the prepare phase have been finished.
	 * @param commit - 'false' if prepare failed
	 * @param tid - the transaction identifier
	 */
	public void didPrepareTransaction(otid_t tid, boolean commit)
	{
	}

	/* *** *** *** Transaction Commit *** *** *** */

	/**
	 * This method is called before any of the resources are commited.
	 *
	 * @param tid - the transaction identifier
	 * @param numResources - number of resources in transaction
	 */
	public void willCommitTransaction(otid_t tid, int numResources)
	{
	}

	/**
	 * This method is called before a resource is commited.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being commited
	 */
	public void willCommitResource(otid_t tid, int resourceNumber)
	{
	}

	/**
	 * This method is called after a resource has been commited. If any
	 * "ex" parameter is passed it means that commit for the resource
	 * has failed.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being finished
	 * @param ex - any thrown exception; 'null' if SUCCESS
	 */
	public void didCommitResource(otid_t tid, int resourceNumber, Exception ex)
	{
	}

	/**
	 * This method is called when the commit phase have been finished.
	 *
	 * @param tid - the transaction identifier
	 */
	public void didCommitTransaction(otid_t tid)
	{
	}

	/* *** *** *** Transaction Rollback *** *** *** */

	/**
	 * This method is called before any of the resources are rollbacked.
	 *
	 * @param tid - the transaction identifier
	 * @param numResources - number of resources in transaction
	 */
	public void willRollbackTransaction(otid_t tid, int numResources)
	{
	}

	/**
	 * This method is called before a resource is rollbacked.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being rollbacked
	 */
	public void willRollbackResource(otid_t tid, int resourceNumber)
	{
	}

	/**
	 * This method is called after a resource has been rollbacked. If any
	 * "ex" parameter is passed it means that rollback for the resource
	 * has failed.
	 *
	 * @param tid - the transaction identifier
	 * @param resourceNumber - the number of the resource being finished
	 * @param ex - any thrown exception; 'null' if SUCCESS
	 */
	public void didRollbackResource(otid_t tid, int resourceNumber, Exception ex)
	{
	}

	/**
	 * This method is called when the rollback phase have been finished.
	 *
	 * @param tid - the transaction identifier
	 */
	public void didRollbackTransaction(otid_t tid)
	{
	}


	/* *** *** *** Transaction Destruction *** *** *** */

	/**
	 * This method is called when a transaction is destroyed.
	 *
	 * @param tid - the transaction identifier
	 */
	public void destroyed(otid_t tid)
	{
	}

	/* *** *** *** Recovery *** *** *** */

	/**
	 * This method is called before the server attempts to commit the heuristic transaction.
	 *
	 * @param otid - the transaction identifier
	 */
	public void recoveryWillCommit(otid_t otid)
	{
	}

	/**
	 * This method is called after the server attempted to commit the heuristic transaction.
	 * If the "ex" parameter is set, the recovery failed.
	 *
	 * @param otid - the transaction identifier
	 * @param ex - if problems during recovery.
	 */
	public void recoveryDidCommit(otid_t otid, Exception ex)
	{
	}

	/**
	 * This method is called before the server attempts to rollback the heuristic transaction.
	 *
	 * @param otid - the transaction identifier
	 */
	public void recoveryWillRollback(otid_t otid)
	{
	}

	/**
	 * This method is called after the server attempted to rollback the heuristic transaction.
	 * If the "ex" parameter is set, the recovery failed.
	 *
	 * @param otid - the transaction identifier
	 * @param ex - if problems during recovery.
	 */
	public void recoveryDidRollback(otid_t otid, Exception ex)
	{
	}

	/**
	 * This method is called before the server attempts to unprepare the heuristic transaction.
	 *
	 * @param otid - the transaction identifier
	 */
	public void recoveryWillUnprepare(otid_t otid)
	{
	}

	/**
	 * This method is called after the server attempted to unprepare the heuristic transaction.
	 * If the "ex" parameter is set, the recovery failed.
	 *
	 * @param otid - the transaction identifier
	 * @param ex - if problems during recovery.
	 */
	public void recoveryDidUnprepare(otid_t otid, Exception ex)
	{
	}
}
