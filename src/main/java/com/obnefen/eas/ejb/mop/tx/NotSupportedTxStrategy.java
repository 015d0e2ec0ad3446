/*
 * Runs a call outside any transaction. Before the call it records the caller's transaction on the
 * block as the old transaction and suspends it from the thread. It then marks the call as not new
 * and lets the controller register a synchronization. After the call it resumes the recorded
 * transaction. A failed suspend or resume stores a RemoteException for remote calls or an
 * EJBException for local ones, with the cause attached, and ends the method early.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class NotSupportedTxStrategy extends ContainerManagedTxStrategy
{

    private static final Category log = Category.getInstance(NotSupportedTxStrategy.class);

    public NotSupportedTxStrategy(ContainerManagedTxController ctrl)
    {
        super(ctrl);
    }

    public void beforeInvocation(EjbInvocationBlock ib)
    {
        if (log.isDebugEnabled())
        {
            log.debug("beforeInvocation begin");
        }

        // Get caller's transaction
        Transaction current = ib.getCallersTransaction();
        // With no caller's transaction, nothing is suspended and no old transaction is recorded,
        // so afterInvocation has nothing to resume.
        if (current != null)
        {
            // Save current transaction
            ib.setOldTransaction(current);

            // Suspend any transaction on the current thread.
            try
            {
                ((TransactionManager) getTransactionManager()).suspend();
            }
            catch (Exception ex)
            {
                // The caller's transaction was already recorded as old, so the block still names
                // it even though suspending failed.
                String errmsg = "NotSupportedTxStrategy.beforeInvocation failed to suspend current transaction";
                if (ib.isRemoteInvocation())
                {
                    ib.setSystemException(new RemoteException(errmsg, ex));
                }
                else
                {
                    ib.setSystemException(new EJBException(errmsg, ex));
                }
                log.error(errmsg, ex);
                return;
            }
        }

        // Never run with a new transaction
        ib.setIsNewTransaction(false);

        // Ensure that an TxSync is registered.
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
        // Only the recorded caller's transaction is resumed; a null old transaction leaves this
        // method with nothing to do but log.
        Transaction old = ib.getOldTransaction();
        try
        {
            if (old != null)
            {
                ((TransactionManager) getTransactionManager()).resume(old);
            }
        }
        catch (Exception ex)
        {
            String errmsg = "NotSupportedTxStrategy.afterInvocation failed to resume previous tx";
            if (ib.isRemoteInvocation())
            {
                ib.setSystemException(new RemoteException(errmsg, ex));
            }
            else
            {
                ib.setSystemException(new EJBException(errmsg, ex));
            }
            log.error(errmsg, ex);
            return;
        }
        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation end");
        }
    }

}
