package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * Tx demarcation strategy for the supports transaction attribute.
 * <p/>
 * The caller's transaction, if any, is used for the invocation. No transaction is
 * created, committed or rolled back by this strategy.
 *
 * <pre>
 *       tx           before                              after
 *       no active    use null                            do nothing
 *       active       use caller's tx, enlist resources   delist resources
 * </pre>
 */

public class SupportsTxStrategy extends ContainerManagedTxStrategy {
    private static final Category log = Category.getInstance(SupportsTxStrategy.class);
    public SupportsTxStrategy(ContainerManagedTxController ctrl) {
        super(ctrl);
    }

    /**
     * Assigns the caller's transaction, possibly null, to the invocation.
     *
     * @param ib ejb invocation block
     */

    public void beforeInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("beforeInvocation begin");
        }
        // May be null. The invocation then runs with a null transaction, no resources are
        // enlisted, and transactionAssigned is still called.
        Transaction tx = ib.getCallersTransaction();
        ib.setTransaction(tx);
        // This strategy never creates a transaction, so it never completes one either.
        ib.setIsNewTransaction(false);
        transactionAssigned(ib);
        if (tx != null) {
            enlistComponentResources(tx, ib);
        }
        if (log.isDebugEnabled()) {
            log.debug("tx=" + ib.getTransaction());
            log.debug("beforeInvocation end");
        }
    }

    /**
     * Delists the component resources from the invocation's transaction, if any.
     *
     * @param ib ejb invocation block
     */

    public void afterInvocation(EjbInvocationBlock ib) {
        if (log.isDebugEnabled()) {
            log.debug("afterInvocation begin");
        }
        Transaction tx = ib.getTransaction();
        // Only delists resources. Completing the transaction is left to whoever started it.
        if (tx != null) {
            delistComponentResources(tx, ib, false /*rollback*/);
        }
        if (log.isDebugEnabled()) {
            log.debug("afterInvocation end");
        }
    }
}
