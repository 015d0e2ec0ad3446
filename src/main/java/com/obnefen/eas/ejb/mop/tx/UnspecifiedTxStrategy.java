/*
 * Runs an invocation outside any container managed transaction. beforeInvocation suspends a caller
 * transaction, stores it on the block as the old transaction and marks no new transaction.
 * afterInvocation resumes that stored transaction. Failures to suspend or resume are stored on the
 * block as a RemoteException or EJBException instead of being thrown.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Tx demarcation strategy for an unspecified transaction context: the invocation
 * runs without a container managed transaction.
 */

public class UnspecifiedTxStrategy extends ContainerManagedTxStrategy {
    private static final Category log = Category.getInstance(UnspecifiedTxStrategy.class);

    public UnspecifiedTxStrategy(ContainerManagedTxController ctrl) {
        super(ctrl);
    }

    /**
     * Suspends the caller's transaction, if any, for the specified {@link EjbInvocationBlock}.
     * No new transaction is created.
     *
     * @param ib ejb invocation block
     */
    public void beforeInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("beforeInvocation begin");
        }

        Transaction current = ib.getCallersTransaction();
        // Unlike the requires new strategy, any non-null caller transaction is suspended, whatever
        // its status.
        if (current != null) {
            try {
                ((TransactionManager) getTransactionManager()).suspend();
                // Set only after a successful suspend, so afterInvocation resumes nothing when
                // suspend failed.
                ib.setOldTransaction(current);
            } catch (Exception e) {
                final String msg = "Failed to suspend current transaction";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }
            }
        }

        // No transaction is set on the block here, and these steps still run after a failed
        // suspend, since the catch does not return.
        ib.setIsNewTransaction(false);
        transactionAssigned(ib);

        if (log.isDebugEnabled()) {
            log.debug("beforeInvocation end");
        }
    }

    /**
     * Resumes the suspended caller transaction, if any.
     *
     * @param ib ejb invocation block
     */
    public void afterInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("afterInvocation begin");
        }

        Transaction oldTransaction = ib.getOldTransaction();
        if (oldTransaction != null) {
            try {
                ((TransactionManager) getTransactionManager()).resume(oldTransaction);
            } catch (Exception e) {
                final String msg = "Failed to resume suspended transaction";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("afterInvocation end");
        }
    }
}
