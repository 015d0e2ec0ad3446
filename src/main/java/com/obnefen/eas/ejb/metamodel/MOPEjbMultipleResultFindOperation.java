/*
 * Runs a finder that yields several primary keys. It borrows an entity instance from the component
 * pool, invokes the finder reflectively with the caller's arguments, returns the instance to the
 * pool, and passes the raw result to the subclass's convertToStubs(). Failures are recorded on the
 * invocation block instead of being thrown, and convertToStubs() runs only after a successful
 * finder call.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

/**
 * @see com.obnefen.eas.ejb.metamodel.MOPEjbFindOperation
 */
public abstract class MOPEjbMultipleResultFindOperation extends MOPEjbFindOperation {	
	
    public MOPEjbMultipleResultFindOperation() {  
    }

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		
		EntityBean baseLevelInstance = null;
		MOPEjbEntityComponent ec = (MOPEjbEntityComponent) ib.getEjbComponent();
		Object pks;
		
		try {
			baseLevelInstance = (EntityBean) ec.createInstance();
			pks = null;
		} catch (Throwable e) {						
			// Failure to obtain an instance becomes a system exception naming the bean and its
			// implementation class: a RemoteException for remote callers and an EJBException for
			// local ones.
			if (ib.isRemoteInvocation()) {			
				ib.setSystemException(new RemoteException(new StringBuffer()
					.append("Unable to get ejb instance; <ejb-name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName()).append(">")
					.toString(), e));			
			} else {
				ib.setSystemException(new EJBException(new StringBuffer()
					.append("Unable to get ejb instance; <ejb-name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName()).append(">")
					.toString()), e);				
			}
			return;
		}
		
		try {
			
			//is it necessary to surround this with a transaction????
			pks = this.method.invoke(baseLevelInstance, ib.getArguments());
			
		} catch (InvocationTargetException e) {
			// An exception thrown by the finder itself is passed through unwrapped as the user
			// exception.
			ib.setUserException(e.getTargetException());				
			return;
		} catch (Exception e) {
			if (ib.isRemoteInvocation()) {			
				ib.setSystemException(new RemoteException(new StringBuffer()
					.append("Unable to invoke finder method=")
					.append(this.selector).append(" on ejb-component; <name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName()).append(">")
					.toString(), e));			
			} else {
				ib.setSystemException(new EJBException(new StringBuffer()
					.append("Unable to invoke finder method=")
					.append(this.selector).append(" on ejb-component; <name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName()).append(">")
					.toString(), e));				
			}
			return;
		} finally {
			// This runs on every path after the instance was obtained, including the early
			// returns, so the borrowed instance always goes back to the pool.
			if(baseLevelInstance != null) {
				ec.releaseInstance(baseLevelInstance);
			}
		}		
		
		this.convertToStubs(ib.getMOP(), ec, ib, pks);
	}
	
	/**
	 * Receives the finder's raw return value after the borrowed instance has already been
	 * released.
	 */
	protected abstract void convertToStubs(MOP mop, MOPEjbEntityComponent ec, EjbInvocationBlock ib, Object pks);
}
