/*
 * Runs a bean business method reflectively on the invocation's instance with its arguments and
 * stores the return value as the result.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class MOPEjbInstanceBusinessOperation extends MOPEjbBaseInstanceOperation
{
	public boolean isBusinessOperation()
	{
		return true;
	}


	public void invoke(EjbInvocationBlock ib)
	{
		// Skips the call when an earlier step has already marked the block as failed, so that
		// failure is kept.
		if( ib.failed() )
		{
			return;
		}

		try
		{
			ib.setResult(method.invoke(ib.getInstance(), ib.getArguments()));
		}
		catch(InvocationTargetException e)
		{
		     // An exception thrown by the bean method itself is unwrapped and passed on as a user
		     // exception.
		     ib.setUserException(e.getTargetException());
		}
        catch(Exception e)
        {
           	// Reflection failures become a system exception with the cause attached: a
           	// RemoteException for remote callers and an EJBException for local ones.
           	String msg = "Failed to invoke " + selector + " declared by " + method.getDeclaringClass() + " on <ejb-name=" + ib.getEjbComponent().getName() + ", impl-class=" + ib.getEjbComponent().getImplementationClass().getName() + ", (instance of " + ((Object)ib.getInstance()).getClass() + ")";

            if( ib.isRemoteInvocation() )
            	ib.setSystemException(new RemoteException(msg, e));
           	else
            	ib.setSystemException(new EJBException(msg, e));

        }
	}
}
