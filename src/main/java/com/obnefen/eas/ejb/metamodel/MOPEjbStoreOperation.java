/*
 * Runs the ejbStore() callback on the entity bean held by an invocation block and records any
 * failure on that block instead of throwing. The constructor fixes the selector and an unspecified
 * transaction attribute.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

import org.apache.log4j.Category;

/**
 * Components base-level callback operation ejbStore()
 * 
 */
public class MOPEjbStoreOperation extends MOPEjbInstanceAPICallbackOperation
{
    private final static Category log =
        org.apache.log4j.Category.getInstance(MOPEjbStoreOperation.class.getName());

    public MOPEjbStoreOperation()
    {
        this.setSelector("ejbStore()");
        this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

    public void invoke(EjbInvocationBlock ib)
    {
        // The cast fails with ClassCastException outside the try if the instance is not an
        // EntityBean; a null instance passes the cast.
        EntityBean entityBean = (EntityBean)ib.getInstance();
        try
        {
            if (log.isDebugEnabled())
                log.debug("invoke - entityBean=" + entityBean);

            // A missing instance is recorded as a system exception instead of calling ejbStore().
            if (entityBean == null)
            {
                log.error("NULL baselevel instance for " + ib.getEjbID());
                ib.setSystemException(new NullPointerException("missing base-level instance for " + ib.getEjbID()));
            } else
                entityBean.ejbStore();
        } catch (EJBException ex)
        {
            // EJBException is a RuntimeException, so it must be caught before the general
            // Exception clause to be recorded as a user exception.
            ib.setUserException(ex);
        } catch (RemoteException ex)
        {
            ib.setUserException(ex);
        } catch (Exception ex)
        {
            // Any other Exception from ejbStore() is recorded as a system exception.
            ib.setSystemException(ex);
        }
    }
}
