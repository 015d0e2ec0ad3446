package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * Callback operation invoking ejbTimeout(javax.ejb.Timer)
 * on components implementing javax.ejb.TimedObject.
 * @see javax.ejb.TimedObject
 */
public class MOPEjbTimeoutOperation extends MOPEjbInstanceAPICallbackOperation
{
    /** The precoded operation selector to use for the ejbTimeout notification */
    public static final String SELECTOR = "ejbTimeout(javax.ejb.Timer)".intern();

    private final static Category log =
        Category.getInstance(MOPEjbTimeoutOperation.class);

    public MOPEjbTimeoutOperation()
    {
        // The selector comes from the interned SELECTOR constant, so the reference comparison in
        // the stateless component's lookup setup matches it.
        this.setSelector(SELECTOR);
        this.setName("ejbTimeout");
        // Each timeout notification runs in a new transaction.
        this.setTransactionAttribute(EjbOperation.TX_ATTR_REQUIRES_NEW);
        // super is called because this class's own setRemoteOperation ignores its argument. The
        // operation is therefore always local.
        super.setRemoteOperation(false);
    }  

    /**
     * Indicates if this operation is
     * javax.ejb.TimedObject:ejbTimeout()
     */
    public boolean isEjbTimeoutOperation()
    {
        return true;
    }

    /**
     * Ignored so the operation cannot be made remote after construction.
     */
    public void setRemoteOperation(boolean b)
    {
        // ignored
    }

    /**
     * Invoke the Bean's ejbTimeout method with the single 
     * argument in the InvocationBlock.
     */
    public void invoke(EjbInvocationBlock ib)
    {
        // Retrieve the bean instance
        TimedObject timedObject = (TimedObject)ib.getInstance();

        try
        {
            if (log.isDebugEnabled())
                log.debug("invoke - timedObject=" + timedObject);

            // Invoke the TimedObject.ejbTimeout() method:

            Timer timerArg = (Timer)ib.getArguments()[0];
            // The arguments must hold a Timer at index 0. A missing or wrongly typed argument ends
            // in the catch below.
            timedObject.ejbTimeout(timerArg);

            // The result is FALSE if the transaction is marked for
            // rollback or being/already rolled back, otherwise TRUE.

            Transaction tx = ib.getTransaction();
            // Without a transaction there is no rollback to report, so the result is TRUE.
            if (tx != null)
            {
                int status = tx.getStatus();
                if (status != Status.STATUS_MARKED_ROLLBACK &&
                    status != Status.STATUS_ROLLING_BACK &&
                    status != Status.STATUS_ROLLEDBACK)
                {
                    ib.setResult(Boolean.TRUE);
                } else
                {
                    ib.setResult(Boolean.FALSE);
                }
            } else
            {
                ib.setResult(Boolean.TRUE);
            }
        } catch (Exception ex)
        {
            // Every exception, including a null instance or a failing getStatus, is recorded as a
            // user exception, and no result is set.
            ib.setUserException(ex);
        }
    }
}
