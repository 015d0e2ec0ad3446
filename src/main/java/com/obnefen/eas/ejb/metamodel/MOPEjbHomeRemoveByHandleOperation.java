/*
 * Handles remove(javax.ejb.Handle) by resolving the handle's EJB object and removing it.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.Handle;

public class MOPEjbHomeRemoveByHandleOperation extends MOPEjbHomeAPIOperation
{
	public MOPEjbHomeRemoveByHandleOperation()
	{
		this.setSelector("remove(javax.ejb.Handle)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	public void invoke(EjbInvocationBlock ib)
	{
		// The handle is the first argument, and any exception from resolving or removing it
		// becomes a user exception.
		Handle handle = (Handle)ib.getArguments()[0];

		try
		{
            handle.getEJBObject().remove();
		}
		catch(Exception e)
		{
			ib.setUserException(e);
		}
	}
}
