/*
 * Runs a call that must not have a caller's transaction. If one exists, it stores an exception on
 * the block and stops; otherwise it lets the controller register a synchronization. After the call
 * there is nothing to undo, so afterInvocation only logs.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

public class NeverTxStrategy extends ContainerManagedTxStrategy
{

    private static final Category log = Category.getInstance(NeverTxStrategy.class);

    public NeverTxStrategy(ContainerManagedTxController ctrl)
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

        // Do not run with a new transaction
        ib.setIsNewTransaction(false);

        // Check for forbidden transaction
        if (current != null)
        {
            // Fail because caller's tx is not null.
            String errmsg = "<ejb-name=" + ib.getEjbComponent().getName() + ", impl-class="
                    + ib.getEjbComponent().getImplementationClass().getName() + ">"
                    + "." + ib.getEjbOperation().getName() + " is deployed with Newer transaction attribute: "
                    + " the method was invoked with a transaction";
            // Remote calls get a RemoteException and local ones an EJBException; both messages
            // carry the bean name, implementation class and method.
            if (ib.isRemoteInvocation())
            {
                ib.setSystemException(new RemoteException(errmsg));
            }
            else
            {
                ib.setSystemException(new EJBException(errmsg));
            }
            return;
        }
        else
        {
            // Ensure transaction synchronization
            transactionAssigned(ib);
            // ensureSync above acts only if the block already holds a transaction, since this
            // strategy sets none.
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
        if (log.isDebugEnabled())
        {
            log.debug("afterInvocation end");
        }
    }

}
