/*
 * Delivers a message to a message-driven bean by reflectively calling this operation's method on
 * the invocation's instance with the invocation's arguments.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

public class MOPEjbMDBOnMessageOperation extends MOPEjbInstanceAPICallbackOperation
{
	private static final Category log = Category.getInstance(MOPEjbMDBOnMessageOperation.class);

	public MOPEjbMDBOnMessageOperation(String selector)
	{

		// The selector is interned, and the method that invoke calls comes from getMethod rather
		// than being set in this constructor.
		this.setSelector(selector.intern());
    }


	public void setEjbComponent(EjbComponent ec)
	{
		// As with the create operation, only message-driven components are accepted.
		if (  ec instanceof MOPEjbMDBComponent )
			super.setEjbComponent(ec);
		else
			throw new IllegalArgumentException();
	}


	public void invoke(EjbInvocationBlock ib)
	{
		try
		{
			Object ml = ib.getInstance();
			Method m = this.getMethod();
			m.invoke(ml, ib.getArguments());
		}
		catch(InvocationTargetException e)
		{
		     ib.setUserException(e.getTargetException());
		}
        catch(Exception e)
        {
           	String msg = "Failed to invoke " + selector + " on <ejb-name=" + ib.getEjbComponent().getName() + ", impl-class=" + ib.getEjbComponent().getImplementationClass().getName();
            // Failures outside the bean method always become an EJBException, whether or not the
            // invocation is remote, and they are also logged.
            ib.setSystemException(new EJBException(msg, e));
            log.error(msg,e);
        }
	}
}
