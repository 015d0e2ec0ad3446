/*
 * Wraps the XAResource of an XA managed connection and passes each XAResource call straight to it,
 * except isSameRM. isSameRM decides sameness from the pool service of the owning controller, not
 * from the wrapped resource.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.ResourceException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Implements XAResource and wraps the XAResouce of the
 * XAManagedConnection given to the class in its constructor
 * 
 */
public class XAConnectorXAResouce implements XAResource
{
	private XAResource xaResource;
	private XAManagedConnectionController managedConnectionController;

	public XAConnectorXAResouce(XAManagedConnectionController mcc)
			throws ResourceException
	{
		this.managedConnectionController = mcc;
		// The wrapped resource is fetched once, here, and reused for every later call. The
		// controller must already hold its managed connection. A ResourceException from
		// getXAResource leaves the constructor and no wrapper is made.
		this.xaResource = managedConnectionController.getManagedConnection()
				.getXAResource();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid,
	 * boolean)
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		this.xaResource.commit(xid, onePhase);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
	 */
	public void rollback(Xid xid) throws XAException
	{
		this.xaResource.rollback(xid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.transaction.xa.XAResource#setTransactionTimeout(int)
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		return this.xaResource.setTransactionTimeout(seconds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#getTransactionTimeout()
	 */
	public int getTransactionTimeout() throws XAException
	{
		return this.xaResource.getTransactionTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
	 */
	public boolean isSameRM(XAResource xares) throws XAException
	{
		// Null is never the same resource manager.
		if (xares == null)
		{
			return false;
		}
		if (this == xares)
		{
			return true;
		}
		// Two wrappers count as the same resource manager when their controllers report the
		// identical pool service object (compared by reference). This holds even if their
		// underlying XAResources differ.
		if (xares instanceof XAConnectorXAResouce)
		{
			XAConnectorXAResouce other = (XAConnectorXAResouce) xares;
			if (this.managedConnectionController.getPoolService() == other.managedConnectionController
					.getPoolService())
			{
				return true;
			}
		}

		// Any XAResource that is not one of these wrappers is reported as different, even the very
		// resource this object wraps.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
	 */
	public void forget(Xid xid) throws XAException
	{
		this.xaResource.forget(xid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
	 */
	public int prepare(Xid xid) throws XAException
	{
		return this.xaResource.prepare(xid);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
	 */
	public void start(Xid xid, int flags) throws XAException
	{
		this.xaResource.start(xid, flags);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
	 */
	public void end(Xid xid, int flags) throws XAException
	{
		this.xaResource.end(xid, flags);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.transaction.xa.XAResource#recover(int)
	 */
	public Xid[] recover(int flag) throws XAException
	{
		return this.xaResource.recover(flag);
	}

}
