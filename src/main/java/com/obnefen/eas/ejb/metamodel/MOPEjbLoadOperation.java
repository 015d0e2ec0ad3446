/*
 * Calls ejbLoad() on the invocation's instance, which must be an EntityBean.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.EntityBean;

import org.apache.log4j.Category;

public class MOPEjbLoadOperation extends MOPEjbInstanceAPICallbackOperation
{
	private static final Category log = Category.getInstance(MOPEjbLoadOperation.class.getName());


	public MOPEjbLoadOperation()
	{
		this.setSelector("ejbLoad()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }


	public void invoke(EjbInvocationBlock ib)
	{
		// The cast sits outside the try, so a non-entity instance throws instead of becoming a
		// user exception.
		EntityBean entityBean = (EntityBean)ib.getInstance();

		try
		{
			if (log.isDebugEnabled()) {
			  log.debug("invoke - entityBean="+entityBean);
			}
			entityBean.ejbLoad();
		}
		catch( Exception e )
		{
			// Any exception from ejbLoad is recorded as a user exception, not as a system
			// exception.
			ib.setUserException(e);
		}
	}

}
