/*
 * Adds a service endpoint class to stateless session beans.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbStatelessSessionComponent.
 */
public interface EjbStatelessSessionComponent extends EjbSessionComponent {
	Class getServiceEndpointClass();
	void setServiceEndpointClass(Class clazz);
}
