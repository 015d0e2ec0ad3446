/*
 * Runs a call that must join the caller's transaction. With none, it stores a transaction-required
 * exception on the block and stops. Otherwise it puts the caller's transaction on the block first,
 * because ensureSync reads it from there, then registers the synchronization and enlists the
 * instance's resources. After the call it delists them and leaves the transaction active for the
 * caller.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;

import org.apache.log4j.Category;

public class MandatoryTxStrategy extends ContainerManagedTxStrategy
{

    private static final Category log = Category.getInstance(MandatoryTxStrategy.class);

    public MandatoryTxStrategy(ContainerManagedTxController ctrl)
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

        // Never run with a new transaction
        ib.setIsNewTransaction(false);

        // Check for required transaction
        if (current == null)
        {
            // Fail because caller's tx is null.
            String errmsg = ib.getEjbComponent().getName() + "." + ib.getEjbOperation().getName()
                    + " is deployed with Mandatory transaction attribute: "
                    + " the method was invoked without a transaction";
            // Remote callers get the JTA TransactionRequiredException; local callers get the EJB
            // TransactionRequiredLocalException.
            if (ib.isRemoteInvocation())
            {
                ib.setSystemException(new TransactionRequiredException(errmsg));
            }
            else
            {
                ib.setSystemException(new TransactionRequiredLocalException(errmsg));
            }
            // Returning leaves the block without a transaction, so nothing is registered or
            // enlisted.
            return;
        }
        else
        {
            // Ensure that the EjbInvocationBlock has access to the callers transaction.
            ib.setTransaction(current);

            // Ensure transactionSynchronization
            transactionAssigned(ib);

            // Enlist component-resources
            enlistComponentResources(current, ib);

            // By here the caller's transaction is on the block, has a synchronization and holds
            // the instance's resources.
            if (log.isDebugEnabled())
            {
                log.debug("beforeInvocation end");
            }
        }
    }

    public void afterInvocation(EjbInvocationBlock ib)
    {
        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation begin");
        }
        // suspended=false delists without suspending, since the caller's transaction stays on the
        // thread and continues after the call.
        delistComponentResources(ib.getTransaction(), ib, false);
        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation end");
        }
    }

}
