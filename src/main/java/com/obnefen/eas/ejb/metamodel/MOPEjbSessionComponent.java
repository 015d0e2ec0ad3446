/*
 * Defines a session bean component: a stateless/stateful flag pair plus the callback operations
 * used to set the session context, activate the bean and passivate it.
 */
package com.obnefen.eas.ejb.metamodel;

public interface MOPEjbSessionComponent extends MOPEjbComponent {

	public boolean isStateless();
	public boolean isStateful();
	
	public void setMOPEjbSetSessionContextOperation(MOPEjbInstanceAPICallbackOperation op);
	public MOPEjbInstanceAPICallbackOperation getMOPEjbSetSessionContextOperation();
	
	public void setMOPEjbActivateOperation(MOPEjbInstanceAPICallbackOperation op);
	public MOPEjbInstanceAPICallbackOperation getMOPEjbActivateOperation();	
	
	public void setMOPEjbPassivateOperation(MOPEjbInstanceAPICallbackOperation op);
	public MOPEjbInstanceAPICallbackOperation getMOPEjbPassivateOperation();
	
}
