package com.obnefen.eas.connector.pool;

import javax.resource.spi.ManagedConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Used when the managed connections has been declared XAManagedConnections. <br>
 * Will ensure proper enlisting of connections on the transaction in situations
 * where transaction capabilities are needed (both XA and local translactions
 * works here).
 * 
 */
public abstract class TxManagedConnectionController extends AbstractManagedConnectionController
{
	/**
	 * enlisted and delisted are always set as opposites by enlist and delist. Checking both stops
	 * the resource being enlisted or delisted twice in a row.
	 */
	boolean enlisted = false;
	boolean delisted = true;


	public TxManagedConnectionController(
			OutboundResourceAdapterServiceImpl connectorPool,
			ManagedConnection managedConnection, XAResource xaResource)
	{
		super(connectorPool, managedConnection, xaResource);

	}

	void shareCountIsZero()
	{

	}

	/**
	 * Always true, so the pool treats every connection of this kind as transactional.
	 */
	boolean isTransactional()
	{

		return true;
	}

	void enlist(Transaction tx) throws SystemException,
			RollbackException
	{

		// A null transaction is ignored. Repeated calls while already enlisted do nothing.
		if (tx != null && !enlisted && delisted)
		{

			tx.enlistResource(this.xaResource);
			enlisted = true;
			delisted = false;
		}

	}

	void delist(Transaction tx, boolean suspend)
			throws SystemException, RollbackException
	{

		if (tx != null && !delisted && enlisted)
		{

			// TMSUSPEND ends the branch so that it can be resumed later. TMSUCCESS ends the work
			// for good.
			tx.delistResource(this.xaResource, suspend ? XAResource.TMSUSPEND
					: XAResource.TMSUCCESS);
			delisted = true;
			enlisted = false;
		}

	}

}
