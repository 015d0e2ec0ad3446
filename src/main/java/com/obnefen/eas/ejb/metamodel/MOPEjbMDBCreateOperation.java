/*
 * Create operation for message-driven beans that calls the implementation class's no-argument
 * ejbCreate on an instance and counts each successful creation on the component.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class MOPEjbMDBCreateOperation extends MOPEjbCreateOperation
{
	public MOPEjbMDBCreateOperation(Class implClass) throws IllegalArgumentException
	{
		this.setSelector("ejbCreate()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);

		try
		{
			// The method is resolved once, at construction. A missing public ejbCreate() surfaces
			// as an IllegalArgumentException carrying only the original message.
			this.setMethod(implClass.getMethod("ejbCreate"));
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
    }


	public void setEjbComponent(EjbComponent ec)
	{
		// Only message-driven components may own this operation, and any other component is
		// rejected.
		if (  ec instanceof MOPEjbMDBComponent )
			super.setEjbComponent(ec);
		else
			throw new IllegalArgumentException();
	}


	public void invoke(EjbInvocationBlock ib)
	{
		try
		{
			method.invoke(ib.getInstance(), ib.getArguments());
			// The create count rises only after ejbCreate returns normally, so a throwing create
			// is not counted.
			ib.getEjbComponent().incrementCreateCount();
		}
		catch(InvocationTargetException e)
		{
		     ib.setUserException(e.getTargetException());
		}
        catch(Exception e)
        {
           	String msg = "Failed to invoke " + selector + " on <ejb-name=" + ib.getEjbComponent().getName() + ", impl-class=" + ib.getEjbComponent().getImplementationClass().getName();

            // Reflection failures map to a RemoteException for remote invocations and to an
            // EJBException otherwise.
            if( ib.isRemoteInvocation() )
            	ib.setSystemException(new RemoteException(msg, e));
           	else
            	ib.setSystemException(new EJBException(msg, e));
        }
	}
}
