/*
 * Base for remove operations that fixes the selector to remove() and always reports itself as a
 * remove operation.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;

public abstract class MOPEjbRemoveOperation extends MOPEjbBaseInstanceOperation {	

    public MOPEjbRemoveOperation() { 
    	this.setSelector("remove()");
    	this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }   
    
    public void setRemoveOperation(boolean b) {
    	// This always throws, so the remove flag cannot be switched off.
    	throw new IllegalStateException();
    }    
    
    public boolean isRemoveOperation() {
    	return true;
    }
    
}
