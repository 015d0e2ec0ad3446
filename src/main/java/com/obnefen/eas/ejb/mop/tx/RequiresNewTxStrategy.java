/*
 * Runs each invocation in a transaction of its own. beforeInvocation suspends the caller's
 * transaction on the transaction manager only when its status is active, and stores it on the
 * block as the old transaction. It then starts, assigns and enlists a new transaction.
 * afterInvocation delists, prepares, and commits or rolls back that new transaction, then resumes
 * the stored old one. The old transaction on the block is the only link between the two calls, so
 * beforeInvocation must run first on the same block. Caught errors become a RemoteException or
 * EJBException set on the block rather than a thrown exception.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Tx demarcation strategy for the requires new transaction attribute.
 * <p/>
 * An active caller transaction is suspended and a new transaction is created for
 * the invocation. After the invocation the new transaction is committed or rolled
 * back and the suspended transaction, if any, is resumed.
 *
 * <pre>
 *        tx             before                              after
 *        no active      create new                          commit new
 *        active         suspend active, create new          commit new, resume suspended
 *        other status   create new                          commit new
 * </pre>
 */
public class RequiresNewTxStrategy extends ContainerManagedTxStrategy {
    private static final Category log = Category.getInstance(RequiresNewTxStrategy.class);

    public RequiresNewTxStrategy(ContainerManagedTxController ctrl) {
        super(ctrl);
    }

    /**
     * Suspends an active caller transaction and assigns a new transaction to the invocation.
     *
     * @param ib ejb invocation block
     */

    public void beforeInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("beforeInvocation begin");
        }

        final Transaction current = ib.getCallersTransaction();
        // Starts as unknown, so a missing caller transaction, or one whose status cannot be read,
        // is never treated as active and is not suspended.
        int currentStatus = Status.STATUS_UNKNOWN;
        if (current != null) {
            try {
                currentStatus = current.getStatus();
            } catch (Exception e) {
                // status stays unknown, so the caller's transaction is not suspended
            }
        }

        // Only an active caller transaction is suspended
        if (current != null && currentStatus == Status.STATUS_ACTIVE) {
            try {
                ((TransactionManager) getTransactionManager()).suspend();
                // The old transaction is recorded only after suspend succeeds, so later resumes
                // act only on a transaction that was really suspended.
                ib.setOldTransaction(current);
            } catch (Exception e) {
                final String msg = "RequiresNewTxStrategy.beforeInvocation failed to suspend current transaction";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }

                log.error(msg, e);
                // Returning here means no new transaction is created when the caller's transaction
                // could not be suspended.
                return;
            }
        }

        try {
            Transaction tx = newTransaction();
            ib.setTransaction(tx);
            ib.setIsNewTransaction(true);
            transactionAssigned(ib);
            enlistComponentResources(tx, ib);
        } catch (Exception e) {
            final String msg = "RequiresNewTxStrategy.beforeInvocation failed to create new transaction";
            if (ib.isRemoteInvocation()) {
                ib.setSystemException(new RemoteException(msg, e));
            } else {
                ib.setSystemException(new EJBException(msg, e));
            }

            log.error(msg, e);
            // On failure the suspended caller transaction is resumed at once, but only while no
            // transaction has been set on the block; if setTransaction already ran, no resume is
            // tried here.
            final Transaction suspended = ib.getOldTransaction();
            if (suspended != null && ib.getTransaction() == null) {
                try {
                    ((TransactionManager) getTransactionManager()).resume(suspended);
                } catch (Exception re) {
                    log.error("RequiresNewTxStrategy.beforeInvocation failed to resume suspended transaction", re);
                }
            }
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("RequiresNewTxStrategy.beforeInvocation end");
        }
    }

    /**
     * Completes the new transaction and resumes a suspended caller transaction.
     *
     * @param ib ejb invocation block
     */
    public void afterInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("afterInvocation begin");
        }

        Transaction tx = ib.getTransaction();

        // Resources are delisted before completion, with false as the rollback flag.
        delistComponentResources(tx, ib, false /*rollback*/);

        int status = -1;

        try {
            // Unlike the required strategy, completion here is unconditional because
            // beforeInvocation always starts a new transaction; a prepare failure marks it
            // rollback only, so the status check picks the rollback branch.
            beforeCommitOrRollback(tx);
        } catch (RuntimeException ex) {
            final String msg = "afterInvocation failed to prepare commit or rollback";
            if (ib.isRemoteInvocation()) {
                ib.setSystemException(new RemoteException(msg, ex));
            } else {
                ib.setSystemException(new EJBException(msg, ex));
            }
            log.error(msg, ex);

            // ensure that the tx is rolled back
            try {
                tx.setRollbackOnly();
            } catch (Exception e) {
                log.error("unable to set rollback only", e);
            }
        }

        try {
            status = tx.getStatus();
        } catch (Exception e) {
            String msg = "RequiresNewTxStrategy.afterInvocation failed to get transaction status";
            // A null transaction reaches this catch because getStatus throws on it, and the
            // message notes that case; the method then returns before commit or resume.
            if (tx == null) {
                msg += "(tx is null)";
            }
            log.error(msg, e);
            if (ib.isRemoteInvocation()) {
                ib.setSystemException(new RemoteException(msg, e));
            } else {
                ib.setSystemException(new EJBException(msg, e));
            }
            return;
        }

        // Commit unless marked rollback; for example, a transaction whose preparation failed above
        // is rolled back instead.
        if (status != Status.STATUS_MARKED_ROLLBACK) {
            try {
                tx.commit();
            } catch (Exception e) {
                final String msg = "RequiresNewTxStrategy.afterInvocation failed to commit transaction";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }

                log.error(msg, e);
                // After a failed commit the suspended transaction is still resumed before
                // returning, so the caller's context is restored even though the invocation
                // reports an error.
                final Transaction suspended = ib.getOldTransaction();
                if (suspended != null) {
                    try {
                        ((TransactionManager) getTransactionManager()).resume(suspended);
                    } catch (Exception re) {
                        log.error("RequiresNewTxStrategy.afterInvocation failed to resume suspended transactions", re);
                    }
                }
                return;
            }
        } else {
            try {
                tx.rollback();
            } catch (Exception e) {
                final String msg = "RequiresNewTxStrategy.afterInvocation failed to rollback transaction";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }

                log.error(msg, e);
                return;
            }

        }

        // Resume comes only after commit or rollback, so the caller's transaction is associated
        // again once the new one has finished.
        final Transaction old = ib.getOldTransaction();
        // Resume that which had been suspended.
        //
        if (old != null) {
            try {
                ((TransactionManager) getTransactionManager()).resume(old);
            } catch (Exception e) {
                final String msg = "RequiresNewTxStrategy.afterInvocation failed to resume suspended transactions";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }

                log.error(msg, e);
                return;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("afterInvocation end");
        }
    }
}
