/*
 * Implements the start and end of a container managed invocation that must run inside a
 * transaction. beforeInvocation either joins the caller's transaction or starts a new one. It
 * records that transaction, and whether it is new, on the invocation block, then calls
 * transactionAssigned and enlists the component resources. afterInvocation delists those resources
 * and, only when the transaction was started here, prepares it, reads its status and commits or
 * rolls it back. Failures caught here are not thrown: each is wrapped as a RemoteException for
 * remote calls or an EJBException otherwise and stored on the block through setSystemException.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * Tx demarcation strategy for the required transaction attribute.
 * <p/>
 * If the invocation already has a caller transaction, the component resources are
 * enlisted in that transaction. Otherwise a new transaction is created, which is
 * committed or rolled back after the invocation.
 */
public class RequiredTxStrategy extends ContainerManagedTxStrategy {
    private static final Category log = Category.getInstance(RequiredTxStrategy.class);
    public RequiredTxStrategy(ContainerManagedTxController ctrl) {
        super(ctrl);
    }

    /**
     * Assigns the caller's transaction, or a new one, to the invocation.
     *
     * @param ib ejb invocation block
     */

    public void beforeInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("beforeInvocation begin");
        }

        // A non-null caller transaction is joined as it is; the new flag set false below is what
        // keeps afterInvocation from committing a transaction this strategy did not start.
        Transaction current = ib.getCallersTransaction();
        if (current != null) {
            if (log.isDebugEnabled()) {
                log.debug("beforeInvocation() using existing tx=" + current);
            }

            ib.setTransaction(current);
            ib.setIsNewTransaction(false);
            // The transaction and the new flag are already on the block when transactionAssigned
            // and enlistment receive it.
            transactionAssigned(ib);
            enlistComponentResources(current, ib);
        } else {
            // If the current request does not already have
            // an active transaction we create a new one.
            try {
                if (log.isDebugEnabled()) {
                    log.debug("beforeInvocation() xcreating new tx");
                }
                Transaction newTx = newTransaction();
                ib.setTransaction(newTx);
                ib.setIsNewTransaction(true);
                transactionAssigned(ib);
                enlistComponentResources(newTx, ib);
            }
            catch (Exception e) {
                final String msg = "beforeInvocation failed to create new transaction";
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
            log.debug("beforeInvocation end");
        }
    }

    /**
     * Delists the component resources and completes a transaction created by this invocation.
     *
     * @param ib ejb invocation block
     */

    public void afterInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("afterInvocation begin");
        }

        // Resources are delisted for both joined and new transactions, before any commit, passing
        // false as the rollback flag.
        delistComponentResources(ib.getTransaction(), ib, false /*rollback*/);
        // Only a transaction started by beforeInvocation is completed here; a joined caller
        // transaction is left for its owner to finish.
        if (ib.isNewTransaction()) {
            Transaction tx = ib.getTransaction();
            // Defaults to active, so if getStatus fails below the code still goes on to try a
            // commit.
            int status = Status.STATUS_ACTIVE;

            if (log.isDebugEnabled()) {
                log.debug("afterInvocation() commiting tx created by this in invocation; tx="
                        + tx);
            }

            try {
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
            }
            catch (Exception e) {
                final String msg = "afterInvocation failed to get transactiong status";
                if (ib.isRemoteInvocation()) {
                    ib.setSystemException(new RemoteException(msg, e));
                } else {
                    ib.setSystemException(new EJBException(msg, e));
                }
                log.error(msg, e);
            }

            // Any status other than marked rollback leads to commit: an active transaction is
            // committed, while one marked by setRollbackOnly above or elsewhere is rolled back.
            if (status != Status.STATUS_MARKED_ROLLBACK) {
                try {
                    tx.commit();
                }
                catch (Exception e) {
                    final String msg = "afterInvocation failed to commit started transaction";
                    if (ib.isRemoteInvocation()) {
                        ib.setSystemException(new RemoteException(msg, e));
                    } else {
                        ib.setSystemException(new EJBException(msg, e));
                    }
                    log.error(msg, e);
                    return;
                }
            } else {
                try {
                    tx.rollback();
                }
                catch (Exception e) {
                    final String msg = "RequiredTxStrategy.afterInvocation failed to rollback started transaction";
                    if (ib.isRemoteInvocation()) {
                        ib.setSystemException(new RemoteException(msg, e));
                    } else {
                        ib.setSystemException(new EJBException(msg, e));
                    }
                    log.error(msg, e);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("afterInvocation end");
        }
    }
}
