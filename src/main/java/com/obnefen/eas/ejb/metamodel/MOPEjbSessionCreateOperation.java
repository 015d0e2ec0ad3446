/*
 * Runs a session bean's create method reflectively on an instance, accepts only stateless or
 * stateful session components, and records the outcome on the invocation block.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class MOPEjbSessionCreateOperation extends MOPEjbCreateOperation {   

    public MOPEjbSessionCreateOperation() { 
    	this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }   
    
	/**
	 * @see MOPEjbOperation#setEjbComponent(EjbComponent)
	 */
	public void setEjbComponent(EjbComponent ec) {
		// Any other component type, including null, throws IllegalArgumentException before the
		// superclass stores it.
		if( !(ec instanceof MOPEjbStatelessSessionComponent) &&
			!(ec instanceof MOPEjbStatefulSessionComponent) ) {
			
			throw new IllegalArgumentException();
		}		
		super.setEjbComponent(ec);
	}	
    
	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		try {
			method.invoke(ib.getInstance(), ib.getArguments());
			// The create is counted only after the method returns normally.
			ib.getEjbComponent().incrementCreateCount();
		} catch (InvocationTargetException e) {
			// The bean's own exception is unwrapped and recorded as the user exception.
			ib.setUserException(e.getTargetException());
		} catch (Exception e) {
			String msg = new StringBuffer()
				.append("Failed to invoke ").append(selector)
				.append(" on <ejb-name=").append(ib.getEjbComponent().getName())
				.append(", impl-class=").append(ib.getEjbComponent().getImplementationClass().getName())
				.toString();
			// Reflection failures become a RemoteException for remote callers and an EJBException
			// for local ones, with a message naming the selector, the bean and its class.
			if (ib.isRemoteInvocation()) {
				ib.setSystemException(new RemoteException(msg,e));
			} else {
				ib.setSystemException(new EJBException(msg,e));
			}
		}				
	}
	
}
