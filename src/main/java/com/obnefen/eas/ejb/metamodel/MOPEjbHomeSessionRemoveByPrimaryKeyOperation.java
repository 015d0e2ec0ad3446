/*
 * Rejects removal by primary key on session beans, failing every call with a RemoveException whose
 * message names the remote or the local home view.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.RemoveException;

public class MOPEjbHomeSessionRemoveByPrimaryKeyOperation extends MOPEjbHomeRemoveByPrimaryKeyOperation
{
	public void invoke(EjbInvocationBlock ib)
	{
		if( ib.isRemoteInvocation() )
			ib.setSystemException(new RemoveException("EJBHome.remove(java.lang.Object pk) can't be invoked on  session beans"));
		else
			ib.setSystemException(new RemoveException("EJBLocalHome.remove(java.lang.Object pk) can't be invoked on session beans"));
	}
}
