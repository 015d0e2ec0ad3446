/*
 * One method of an enterprise bean: its owning component, selector and reflective methods, flags
 * for where it is declared and what kind it is, its transaction attribute, and its security roles
 * together with excluded and unchecked flags.
 */
package com.obnefen.eas.api.metamodel;

import java.lang.reflect.Method;

/**
 * Model interface of AbstractEjbOperation and DefaultEjbOperation.
 */
public interface EjbOperation extends ModelElement {
	/**
	 * Seven named transaction attribute values, listed again in TX_ATTR below.
	 */
	String TX_ATTR_UNSPECIFIED = "Unspecified";
	String TX_ATTR_NOT_SUPPORTED = "NotSupported";
	String TX_ATTR_SUPPORTS = "Supports";
	String TX_ATTR_REQUIRED = "Required";
	String TX_ATTR_REQUIRES_NEW = "RequiresNew";
	String TX_ATTR_MANDATORY = "Mandatory";
	String TX_ATTR_NEVER = "Never";

	/**
	 * Holds the constants themselves: setTransactionAttribute compares interned values by reference.
	 */
	String[] TX_ATTR = { TX_ATTR_UNSPECIFIED, TX_ATTR_NOT_SUPPORTED, TX_ATTR_SUPPORTS, TX_ATTR_REQUIRED,
		TX_ATTR_REQUIRES_NEW, TX_ATTR_MANDATORY, TX_ATTR_NEVER };

	/**
	 * One shared zero-length argument array, usable when invoking a no-argument Method
	 * reflectively without allocating a new array.
	 */
	Object[] NO_ARGS = new Object[0];

	void setEjbComponent(EjbComponent ejbComponent);
	EjbComponent getEjbComponent();
	void setSelector(String selector);
	String getSelector();
	/**
	 * Remote, home, business, create, find and remove are independent boolean flags, so nothing
	 * here stops more than one from being set.
	 */
	void setRemoteOperation(boolean remote);
	boolean isRemoteOperation();
	void setHomeOperation(boolean home);
	boolean isHomeOperation();
	void setBusinessOperation(boolean business);
	boolean isBusinessOperation();
	void setCreateOperation(boolean create);
	boolean isCreateOperation();
	void setFindOperation(boolean find);
	boolean isFindOperation();
	void setRemoveOperation(boolean remove);
	boolean isRemoveOperation();
	void setTransactionAttribute(String transactionAttribute);
	String getTransactionAttribute();
	void setSecurityRoles(SecurityRole[] securityRoles);
	void unsetSecurityRoles();
	SecurityRole[] getSecurityRoles();
	void addSecurityRole(SecurityRole securityRole);
	void removeSecurityRole(SecurityRole securityRole);
	void setMethod(Method method);
	Method getMethod();
	void setHomeInterfaceMethod(Method homeInterfaceMethod);
	Method getHomeInterfaceMethod();
	void setExcluded(boolean excluded);
	boolean isExcluded();
	void setUnchecked(boolean unchecked);
	boolean isUnchecked();
}
