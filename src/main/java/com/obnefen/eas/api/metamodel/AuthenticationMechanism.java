/*
 * Pairs an authentication mechanism type string with the credential interface class it names.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultAuthenticationMechanism.
 */
public interface AuthenticationMechanism extends ModelElement {
	void setType(String type);
	String getType();
	void setCredentialInterface(Class clazz);
	Class getCredentialInterface();
}
