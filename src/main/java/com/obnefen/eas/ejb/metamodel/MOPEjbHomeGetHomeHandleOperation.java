/*
 * Answers getHomeHandle() by wrapping the component's home object in a home handle. Any failure is
 * logged with its cause and returned as a RemoteException system exception.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.util.ejb.DefaultEjbHomeHandle;

import java.rmi.RemoteException;

import org.apache.log4j.Category;

public class MOPEjbHomeGetHomeHandleOperation extends MOPEjbHomeAPIOperation
{
	private static final Category log = Category.getInstance(MOPEjbHomeGetHomeHandleOperation.class.getName());


	public MOPEjbHomeGetHomeHandleOperation()
	{
		this.setSelector("getHomeHandle()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	public void invoke(EjbInvocationBlock ib)
	{
		try
		{
			javax.ejb.EJBHome homeStub = ib.getEjbComponent().getEjbHomeObject();
			ib.setResult(new DefaultEjbHomeHandle(homeStub));
		}
		catch(Exception e)
		{
			// The cause goes only to the log, and the RemoteException carries the message alone.
			String msg = "Unable to create stub for " + ib.getEjbComponent().getRemoteInterfaceClass().getName() + " while handling getHomeHandle on " + ib.getEjbComponent().getName();
			log.error(msg, e);
			ib.setSystemException(new RemoteException(msg));
		}
	}
}
