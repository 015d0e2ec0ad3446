/*
 * Flags an instance callback operation as both an API callback and an EJB context operation.
 */
package com.obnefen.eas.ejb.metamodel;

public abstract class MOPEjbContextOperation extends MOPEjbInstanceAPICallbackOperation {

	public boolean isAPICallbackOperation() {
		return true;
	}


	public boolean isEJBContextOperation() {
		return true;
	}

}
