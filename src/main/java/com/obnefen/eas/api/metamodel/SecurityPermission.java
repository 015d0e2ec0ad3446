package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSecurityPermission.
 */
public interface SecurityPermission extends ModelElement {
	void setSpec(String spec);
	String getSpec();
}
