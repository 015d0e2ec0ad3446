/*
 * Runs a bean call that manages its own transactions. Before the call it suspends the caller's
 * transaction and records it on the invocation block as the old transaction, resumes the bean's
 * transaction held on the block if there is one, and has the controller register a
 * synchronization. After the call it delists and suspends whatever transaction is then on the
 * thread, then resumes the caller's saved transaction. Failures are reported by storing a system
 * exception on the block, not by throwing.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class BeanManagedTxStrategy extends AbstractTxStrategy
{

    private static final Category log = Category.getInstance(BeanManagedTxStrategy.class);

    public BeanManagedTxStrategy(ContainerManagedTxController ctrl)
    {
        super(ctrl);
    }

    public void beforeInvocation(EjbInvocationBlock ib)
    {
        if (log.isDebugEnabled())
        {
            log.debug("beforeInvocation begin, tx=" + ib.getTransaction());
        }

        // Suspend caller's transaction
        Transaction current = ib.getCallersTransaction();
        if (current != null)
        {
            // Suspending detaches the caller's transaction so the bean's own transaction can be
            // resumed on this thread; the caller's transaction is recorded as old only once
            // suspend succeeds.
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Suspending caller's transaction");
                }
                ((TransactionManager) getTransactionManager()).suspend();
                ib.setOldTransaction(current);
            }
            catch (Exception ex)
            {
                String errmsg = "BeanManagedTxStrategy.beforeInvocation failed to suspend current transaction";
                ib.setSystemException(new RemoteException(errmsg + ": " + ex.getMessage()));
                log.error(errmsg, ex);
                // Returning here skips resuming the bean's transaction and registering the
                // synchronization.
                return;
            }
        }

        // Resume saved UserTransaction
        Transaction tx = ib.getTransaction();
        if (tx != null)
        {
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Resuming saved user-transaction = " + tx);
                }
                ((TransactionManager) getTransactionManager()).resume(tx);
                // Resources are enlisted only for a resumed transaction; when the block holds
                // none, the call runs with no transaction on the thread.
                enlistComponentResources(tx, ib);
            }
            catch (Exception ex)
            {
                String errmsg = "BeanManagedTxStrategy.beforeInvocation failed to resume saved UserTransaction";
                ib.setSystemException(new RemoteException(errmsg + ": " + ex.getMessage()));
                log.error(errmsg, ex);
                return;
            }
        }

        // Ensure that a TxSync is registered.
        ib.setIsNewTransaction(false);
        // The call is marked as not new just above because the container did not begin the
        // transaction; ensureSync registers a synchronization only if the block holds a
        // transaction.
        transactionAssigned(ib);

        if (log.isDebugEnabled())
        {
            log.debug("beforeInvocation end");
        }
    }

    public void afterInvocation(EjbInvocationBlock ib)
    {
        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation begin");
        }

        // Suspend current
        Transaction current = null;
        try
        {
            // Reads the thread's current transaction, not the one on the block, so whatever
            // transaction is active after the call is the one delisted and suspended.
            current = ((TransactionManager) getTransactionManager()).getTransaction();
        }
        catch (Exception ex)
        {
            // A failed lookup is recorded but does not return; current stays null, so nothing is
            // suspended and the caller's transaction is still resumed below.
            String errmsg = "BeanManagedTxStrategy.afterInvocation failed to get current transaction";
            if (ib.isRemoteInvocation())
            {
                ib.setSystemException(new RemoteException(errmsg, ex));
            }
            else
            {
                ib.setSystemException(new EJBException(errmsg, ex));
            }
            log.error(errmsg, ex);
        }
        if (current != null)
        {
            // Delisting with suspended=false comes before suspend, so resources are detached while
            // the transaction is still associated with this thread.
            try
            {
                // Delist current transaction from all registered component-resources
                delistComponentResources(current, ib, false);

                // Suspend UserTransaction
                if (log.isDebugEnabled())
                {
                    log.debug("Suspending usertransaction = " + current);
                }
                ((TransactionManager) getTransactionManager()).suspend();
            }
            catch (Exception ex)
            {
                String errmsg = "RequiresNewTxStrategy.afterInvocation failed to suspend current transaction";
                ib.setSystemException(new RemoteException(errmsg + ": " + ex.getMessage()));
                log.error(errmsg, ex);
                return;
            }
        }

        // Resume any tx on entry
        Transaction old = ib.getOldTransaction();
        // The caller's transaction is resumed only after the bean's one was suspended, since a JTA
        // thread holds one transaction at a time; if that suspend failed, the method has already
        // returned and this resume is skipped.
        if (old != null)
        {
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Resuming caller's transaction");
                }
                ((TransactionManager) getTransactionManager()).resume(old);
            }
            catch (Exception ex)
            {
                String errmsg = "BeanManagedTxStrategy.afterInvocation failed to resume suspended transactions";
                ib.setSystemException(new RemoteException(errmsg + ": " + ex.getMessage()));
                log.error(errmsg, ex);
                return;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation end");
        }
    }

}
