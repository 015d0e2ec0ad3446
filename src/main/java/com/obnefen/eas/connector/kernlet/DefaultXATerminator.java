package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.service.ComponentTransactionManager;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/**
 * None of these callbacks acts on a transaction. The kernlet is used only to look up its
 * transaction manager.
 */
public class DefaultXATerminator
    implements XATerminator
{
    static Category log = Category.getInstance(DefaultXATerminator.class);

    private ConnectorArchitectureKernlet kernlet;
    
    private ComponentTransactionManager getTransactionManager()
    {
        return kernlet.getComponentTransactionManager();
    }

    public DefaultXATerminator(ConnectorArchitectureKernlet kernlet)
    {
        this.kernlet = kernlet;
    }
    /**
     * commit call-back: Inform the Resource Adapter about the commit for a specific
     * transaction branch represented by the transaction identifier xid.
     * Only looks up the transaction manager; no commit is performed.
     *
     * @param 	xid	            A global transaction identifier
     * @param 	onePhase      If true, the Resource Manager must use one-phase commit
     *                        protocol to commit the work done on behalf of xid.
     * @exception 	XAException
     *  	          An error has occurred.
     */
    public void commit(Xid xid, boolean onePhase)
        throws XAException
    {
        // The result is discarded, so this call can only fail through the lookup itself.
        getTransactionManager();
    }
    /**
     * forget call-back: Ask the Resource Adapter to forget about a heuristically
     * completed transaction branch. Not implemented.
     *
     * @param 	xid	            A global transaction identifier
     * @exception 	XAException
     *  	          An error has occurred.
     *
     */
    public void forget(Xid xid)
        throws XAException
    {
    }
    /**
     * prepare call-back: Inform the Resource Adapter to prepare to commit the
     * work done on behalf of a transaction branch. Not implemented; always returns XA_OK.
     *
     * @param 	xid	            A global transaction identifier
     * @exception 	XAException
     *  	          An error has occurred.
     * @return  int           XA_OK
     *
     */
    public int prepare(Xid xid)
        throws XAException
    {
        return XAResource.XA_OK;
    }

    /**
     * recover call-back: Ask the Resource Adapter for a list of prepared, heuristically
     * completed or heuristically reported transaction branches. Not implemented; returns null.
     *
     * @param  flags          One of TMNOFLAGS, TMSTARTRSCAN, TMENDRSCAN, TMSTARTRSCAN | TMENDRSCAN
     * @return Xid[]	        always null
     * @exception 	XAException
     *  	          An error has occurred.
     */
    public Xid[] recover(int flags)
        throws XAException
    {
        // This returns null rather than an empty array, so callers must check for null before
        // iterating.
        return null;
    }
    
    /**
     * rollback call-back: Inform the Resource Adapter to rollback the work done on
     * behalf of a transaction branch. Not implemented.
     *
     * @param 	xid	            A global transaction identifier
     * @exception 	XAException
     *  	          An error has occurred.
     *
     */
    public void rollback(Xid xid)
        throws XAException
    {
    }
}
