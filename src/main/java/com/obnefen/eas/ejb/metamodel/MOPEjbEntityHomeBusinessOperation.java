/*
 * Runs an entity home business method on a fresh bean instance taken from the component rather
 * than on an identified entity. invoke obtains the instance, calls the reflected method with the
 * invocation arguments, and records the result or the failure on the block. It then hands the
 * instance back to the component unless the instance was discarded.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

public class MOPEjbEntityHomeBusinessOperation extends MOPEjbBaseHomeOperation {


	public MOPEjbEntityHomeBusinessOperation() {
		super();
	}


	public boolean isBusinessOperation() {
		return true;
	}


	public boolean isHomeOperation() {
		return true;
	}


	/**
	 * Any component that is neither CMP nor BMP entity is rejected with IllegalArgumentException
	 * before the superclass stores it.
	 */
	public void setEjbComponent(EjbComponent ec) {
		if ( !(  ec instanceof MOPEjbCmpEntityComponent 
			  || ec instanceof MOPEjbBmpEntityComponent ) ) {
			throw new IllegalArgumentException();
		} else {
			super.setEjbComponent(ec);
		}
	}


	public void invoke(EjbInvocationBlock ib) {
		EntityBean baseLevelInstance = null;
		MOPEjbEntityComponent ec = 
				(MOPEjbEntityComponent)ib.getEjbComponent();

		try {
			baseLevelInstance = (EntityBean)ec.createInstance();
		} catch ( Throwable e ) {
			String msg = new StringBuffer(
					"Unable to get ejb instance; <ejb-name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName()).toString();

			// Remote callers get a RemoteException; local callers get an EJBException, which wraps
			// the cause only when it is an Exception rather than an Error.
			if ( ib.isRemoteInvocation() ) {
				ib.setSystemException(new RemoteException(msg, e));
			} else {
				if ( e instanceof Exception ) {
					ib.setSystemException(new EJBException(msg, (Exception)e));				
				} else {
					ib.setSystemException(new EJBException(msg));
				}
			}

			return;
		}

		try {
			ib.setResult(method.invoke(baseLevelInstance, ib.getArguments()));
		} catch ( InvocationTargetException e ) {
			Throwable exception = e.getTargetException();

            // A runtime exception from the bean is wrapped to suit the kind of invocation. The
            // instance is then removed from the component and nulled, so the finally block does
            // not release it.
            if ( exception instanceof RuntimeException ) {
                if ( ib.isRemoteInvocation() ) {
                	ib.setUserException(
                			new RemoteException(
                					exception.getMessage(), exception));
                } else {
                	ib.setUserException(new EJBException(exception.getMessage()), exception);
                }
                
                ec.removeInstance(baseLevelInstance);
                baseLevelInstance = null;
            } else {
            	ib.setUserException(exception);
            }

		} catch ( Exception e ) {
			// Reflection failures other than an exception thrown by the bean are reported as a
			// RemoteException system exception.
			ib.setSystemException(new RemoteException(new StringBuffer(
					"Unable to invoke entity home method=")
					.append(this.selector).append(" on ejb-component; <name=")
					.append(ec.getName()).append(", impl-class=")
					.append(ec.getImplementationClass().getName())
					.append(">").toString()));
		} finally {
			if ( baseLevelInstance != null ) {
				ec.releaseInstance(baseLevelInstance);
			}
		}
	}

}
