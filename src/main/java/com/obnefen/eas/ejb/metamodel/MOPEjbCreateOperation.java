/*
 * Home operation base that answers true when asked whether it is a create operation.
 */
package com.obnefen.eas.ejb.metamodel;

public abstract class MOPEjbCreateOperation extends MOPEjbBaseHomeOperation {

	public boolean isCreateOperation() {
		return true;
	}

}
