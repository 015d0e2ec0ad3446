package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSOAPRole.
 */
public interface SOAPRole extends XMLNamespaceAwareNamespace {
	void setRole(String role);
	String getRole();
}
