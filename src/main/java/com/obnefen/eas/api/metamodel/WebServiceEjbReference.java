/*
 * Declares a component reference whose target EJB is named by an ejb-link name.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWebServiceEjbReference.
 */
public interface WebServiceEjbReference extends J2EEComponentReference {
	void setEjbLinkName(String ejbLinkName);
	String getEjbLinkName();
}
