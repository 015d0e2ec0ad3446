/*
 * Holds an authorization constraint's security roles, replaced as an array or added singly, plus
 * an isEmpty query.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultAuthConstraint.
 */
public interface AuthConstraint extends ModelElement {
	void addSecurityRole(SecurityRole securityRole);
	void setSecurityRoles(SecurityRole[] securityRoles);
	SecurityRole[] getSecurityRoles();
	boolean isEmpty();
}
