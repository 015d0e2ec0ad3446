/*
 * Answers getHandle() by building a remote stub for the invoked bean's id and remote interface
 * through the invocation's MOP. It then wraps that stub in a handle that is returned as the
 * result.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.util.ejb.DefaultEjbHandle;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public class MOPEjbGetHandleOperation extends MOPEjbInstanceAPIOperation
{
	public MOPEjbGetHandleOperation()
	{
		this.setSelector("getHandle()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	public void invoke(EjbInvocationBlock ib)
	{
		try
		{
			EJBObject stub = (EJBObject)ib.getMOP().createStub(ib.getEjbID(), ib.getEjbComponent().getRemoteInterfaceClass());
			ib.setResult(new DefaultEjbHandle(stub));
		}
		catch(Exception e)
		{

			// Any failure from stub creation or handle construction becomes a RemoteException
			// system exception, and the cause is not attached to it.
			ib.setSystemException(new RemoteException("Unable to create stub for " + ib.getEjbComponent().getRemoteInterfaceClass().getName() + " while handling getHandle on " + ib.getEjbComponent().getName() ));
		}
	}
}
