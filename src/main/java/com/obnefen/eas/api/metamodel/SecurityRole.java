/*
 * Holds a role's principal class and its principal names, which can be added, set, removed one by
 * one or removed all at once.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSecurityRole.
 */
public interface SecurityRole extends ModelElement {
	void setPrincipalClass(Class principalClass);
	Class getPrincipalClass();
	void addPrincipalName(String principalName);
	void setPrincipalNames(String[] principalNames);
	void removePrincipalName(String principalName);
	void removePrincipalNames();
	String[] getPrincipalNames();
}
