/*
 * Contract for an entity component that reports whether its persistence is bean managed or
 * container managed. It also holds one settable callback operation for each of six entity
 * lifecycle steps: setting and unsetting the entity context, load, store, activate and passivate.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbEntityComponent;

public interface MOPEjbEntityComponent extends MOPEjbComponent, EjbEntityComponent {

	public boolean isBeanManagedPersistence();


	public boolean isContainerManagedPersistence();


	/**
	 * Each lifecycle step has a setter and getter pair typed as
	 * MOPEjbInstanceAPICallbackOperation, so any callback operation of that type can be plugged
	 * in.
	 */
	public void setMOPEjbSetEntityContextOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbSetEntityContextOperation();


	public void setMOPEjbUnsetEntityContextOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbUnsetEntityContextOperation();


	public void setMOPEjbLoadOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbLoadOperation();


	public void setMOPEjbStoreOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbStoreOperation();


	public void setMOPEjbActivateOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbActivateOperation();


	public void setMOPEjbPassivateOperation(MOPEjbInstanceAPICallbackOperation operation);


	public MOPEjbInstanceAPICallbackOperation getMOPEjbPassivateOperation();

}
