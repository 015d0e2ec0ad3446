/*
 * Metamodel contract for message-driven components, adding a setter for the create operation plus
 * a getter and setter for the set-message-driven-context callback.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;

public interface MOPEjbMDBComponent extends MOPEjbComponent, EjbMessageDrivenComponent
{
	public void setCreateOperation(MOPEjbMDBCreateOperation operation);
	public void setMOPEjbSetMessageDrivenContextOperation(MOPEjbInstanceAPICallbackOperation operation);
	public MOPEjbInstanceAPICallbackOperation getMOPEjbSetMessageDrivenContextOperation();
}
