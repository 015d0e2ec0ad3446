/*
 * Runs unsetEntityContext() on the entity bean held by an invocation block, recording any
 * Exception on the block as a user exception instead of throwing it.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.EntityBean;

import org.apache.log4j.Category;

/**
 * Components base-level callback operation unsetEntityContext()
 * 
 */
public class MOPEjbUnsetEntityContextOperation extends MOPEjbContextOperation
{
    private final static Category log =
        org.apache.log4j.Category.getInstance(MOPEjbUnsetEntityContextOperation.class.getName());

    public MOPEjbUnsetEntityContextOperation()
    {
        this.setSelector("unsetEntityContext()");
        this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

    public void invoke(EjbInvocationBlock ib)
    {
        EntityBean entityBean = (EntityBean)ib.getInstance();
        try
        {
            if (log.isDebugEnabled())
                log.debug("invoke - entityBean=" + entityBean + ", EntityContext=" + ib.getArguments()[0]);
            // A null instance raises NullPointerException here, which is caught below and recorded
            // as a user exception.
            entityBean.unsetEntityContext();
        } catch (Exception ex)
        {
            ib.setUserException(ex);
        }
    }
}
