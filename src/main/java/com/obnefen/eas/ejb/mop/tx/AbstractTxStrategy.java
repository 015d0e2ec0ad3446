/*
 * Base for the per-attribute transaction strategies. It keeps the controller that created it and
 * gives subclasses helpers that reach the component transaction manager through the controller's
 * MOP, begin a transaction, and register a synchronization through the controller. Further helpers
 * enlist or delist one instance's resources, keyed by its instance key. Subclasses implement
 * beforeInvocation and afterInvocation, which wrap each bean call.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.api.TxStrategy;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class AbstractTxStrategy implements TxStrategy
{

    protected ContainerManagedTxController controller;

    public AbstractTxStrategy(ContainerManagedTxController ctrl)
    {
        controller = ctrl;
    }

    protected ComponentTransactionManager getTransactionManager()
    {
        return controller.getMOP().getComponentTransactionManager();
    }

    protected MOP getMOP()
    {
        return controller.getMOP();
    }

    /**
     * Begins a transaction on the calling thread and returns it from the same manager. The cast
     * requires the component transaction manager to also implement TransactionManager; otherwise a
     * ClassCastException is thrown.
     */
    protected Transaction newTransaction() throws SystemException, NotSupportedException
    {
        ((TransactionManager) getTransactionManager()).begin();
        return ((TransactionManager) getTransactionManager()).getTransaction();
    }

    protected void transactionAssigned(EjbInvocationBlock ib)
    {
        controller.ensureSync(ib);
    }

    protected void beforeCommitOrRollback(Transaction tx)
    {
        controller.beforeCommitOrRollback(tx);
    }

    protected void enlistComponentResources(Transaction tx, EjbInvocationBlock ib)
    {
        getTransactionManager().enlistComponentResources(ib.getInstanceKey(), tx);
    }

    protected void delistComponentResources(Transaction tx, EjbInvocationBlock ib, boolean suspended)
    {
        getTransactionManager().delistComponentResources(ib.getInstanceKey(), tx, suspended);
    }

    public abstract void beforeInvocation(EjbInvocationBlock ejbib);

    public abstract void afterInvocation(EjbInvocationBlock ejbib);

}
