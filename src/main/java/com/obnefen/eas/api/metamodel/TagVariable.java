/*
 * Describes a scripting variable: a name taken from an attribute, its class, a declare flag, an
 * int scope and an alias.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultTagVariable.
 */
public interface TagVariable extends ModelElement {
	void setNameFromAttribute(String attrName);
	String getNameFromAttribute();
	void setVariableClass(Class cls);
	Class getVariableClass();
	void setDeclare(boolean flag);
	boolean getDeclare();
	void setScope(int scope);
	int getScope();
	void setAlias(String alias);
	String getAlias();
}
