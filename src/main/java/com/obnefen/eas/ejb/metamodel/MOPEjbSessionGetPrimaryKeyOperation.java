/*
 * Rejects getPrimaryKey() on session beans by always recording a system exception; no bean method
 * is called.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class MOPEjbSessionGetPrimaryKeyOperation extends MOPEjbInstanceAPIOperation {    

    public MOPEjbSessionGetPrimaryKeyOperation() {
    	this.setSelector("getPrimaryKey()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

	/**
	 * @see MOPEjbInstanceOperation#invoke(EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		// The exception type follows the caller's view: RemoteException for remote calls,
		// EJBException for local ones.
		if (ib.isRemoteInvocation()) {
			ib.setSystemException(new RemoteException("EJBObject.getPrimaryKey() can only be called on entity-beans"));
		} else {
			ib.setSystemException(new EJBException("EJBLocalObject.getPrimaryKey() can only be called on entity-beans"));				
		}
	}	
}
