package com.obnefen.eas.connector.pool;

import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/**
 * Presents a connector's LocalTransaction to a transaction manager as an XAResource. start begins
 * the local transaction and commit or rollback ends it. Only one-phase commit works, and no
 * recovery state is kept.
 */
public class LocalTransactionXAResource implements XAResource
{
    /**
     * log
     */
    private final static Category log = Category
            .getInstance(LocalTransactionXAResource.class);

    /**
     * managedConnectionController
     */
    private LocalTxManagedConnectionController managedConnectionController;

    /**
     * LocalTransactionXAResource
     * 
     * @param managedConnectionController
     */
    public LocalTransactionXAResource(
            LocalTxManagedConnectionController managedConnectionController)
    {
        this.managedConnectionController = managedConnectionController;
    }

    /**
     * commit
     * 
     * @param xid
     * @param onePhase
     * @throws XAException
     */
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        // A local transaction cannot be prepared, so only the one-phase path is accepted.
        // Two-phase commit throws an XAException with the default error code.
        if (onePhase)
        {
            try
            {
                ManagedConnection mc = getManagedConnection();
                LocalTransaction lt = mc.getLocalTransaction();
                lt.commit();
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }
        else
        {
            throw new XAException("Two phase commit not supported on a"
                    + " connector with LocalTransaction");
        }
    }

    /**
     * rollback
     * 
     * @param xid
     * @throws XAException
     */
    public void rollback(Xid xid) throws XAException
    {
        try
        {
            ManagedConnection mc = getManagedConnection();
            LocalTransaction lt = mc.getLocalTransaction();
            lt.rollback();
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * setTransactionTimeout
     * 
     * @param timeout
     * @return boolean
     * @throws XAException
     */
    public boolean setTransactionTimeout(int timeout) throws XAException
    {
        // Timeouts are not supported: false reports that the value was not set, and the timeout
        // reads as 0.
        return false;
    }

    /**
     * getTransactionTimeout
     * 
     * @return int
     * @throws XAException
     */
    public int getTransactionTimeout() throws XAException
    {
        return 0;
    }

    /**
     * isSameRM
     * 
     * @param xares
     * @return boolean
     * @throws XAException
     */
    public boolean isSameRM(XAResource xares) throws XAException
    {
        if (xares == null)
        {
            return false;
        }

        if (this == xares)
        {
            return true;
        }

        // Two of these count as the same resource manager only when they wrap the very same
        // ManagedConnection.
        if (xares instanceof LocalTransactionXAResource)
        {
            LocalTransactionXAResource ltx = (LocalTransactionXAResource) xares;
            if (getManagedConnection() == ltx.getManagedConnection())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * forget
     * 
     * @param xid
     * @throws XAException
     */
    public void forget(Xid xid) throws XAException
    {
    }

    /**
     * prepare
     * 
     * @param xid
     * @return int
     * @throws XAException
     */
    public int prepare(Xid xid) throws XAException
    {
        // A local transaction cannot be prepared, so it is rolled back here and the vote is
        // rollback; the transaction manager then rolls back the other branches.
        rollback(xid);
        XAException xaException = new XAException("Two phase commit not supported on a"
                + " connector with LocalTransaction");
        xaException.errorCode = XAException.XA_RBROLLBACK;
        throw xaException;
    }

    /**
     * start
     * 
     * @param xid
     * @param flag
     * @throws XAException
     */
    public void start(Xid xid, int flag) throws XAException
    {
        try
        {
            ManagedConnection mc = getManagedConnection();
            LocalTransaction lt = mc.getLocalTransaction();
            // The xid is ignored. A join or resume keeps the running local transaction; any other
            // start begins a new one.
            if ((flag & (XAResource.TMJOIN | XAResource.TMRESUME)) != 0)
            {
                return;
            }
            lt.begin();
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * end
     * 
     * @param xid
     * @param flag
     * @throws XAException
     */
    public void end(Xid xid, int flag) throws XAException
    {
    }

    /**
     * recover
     * 
     * @param flag
     * @return Xid[]
     * @throws XAException
     */
    public Xid[] recover(int flag) throws XAException
    {
        // Nothing is ever left prepared, so recovery has nothing to report.
        return new Xid[0];
    }

    /**
     * getManagedConnection
     * 
     * @return ManagedConnection
     */
    protected ManagedConnection getManagedConnection()
    {
        return ((AbstractManagedConnectionController) managedConnectionController)
                .getManagedConnection();
    }

    /**
     * handleException
     * 
     * @param e
     * @throws XAException
     */
    protected void handleException(Exception e) throws XAException
    {
        // Every failure maps to XAER_RMERR. The original exception survives only as its class name
        // and message in the text.
        XAException xaException = new XAException("<type=" + e.getClass().getName() + ">, <msg="
                                                  + e.getMessage() + ">");
        xaException.errorCode = XAException.XAER_RMERR;
        throw xaException;
    }
}
