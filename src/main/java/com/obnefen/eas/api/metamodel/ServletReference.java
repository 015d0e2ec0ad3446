/*
 * Refers to a servlet by name, as a component reference.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServletReference.
 */
public interface ServletReference extends J2EEComponentReference {
	void setServletName(String name);
	String getServletName();
}
