/*
 * Abstract base for session remove operations that accepts only session components.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;

public abstract class MOPEjbSessionRemoveOperation extends MOPEjbRemoveOperation {    

    public MOPEjbSessionRemoveOperation() {    	
    	this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }   
    
	/**
	 * @see MOPEjbOperation#setEjbComponent(EjbComponent)
	 */
	public void setEjbComponent(EjbComponent ec) {
		// A null or non-session component throws IllegalArgumentException and is not stored.
		if (ec instanceof MOPEjbSessionComponent )
			super.setEjbComponent(ec);
		else 
			throw new IllegalArgumentException();
	}
    
}
