/*
 * An env-entry kept as type and value strings, with getTypeAsClass and getValueAsObject giving
 * typed forms, plus a property binding string.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEnvironmentEntry.
 */
public interface EnvironmentEntry extends ModelElement {
	void setType(String type);
	String getType();
	Class getTypeAsClass();
	void setValue(String value);
	String getValue();
	Object getValueAsObject();
	void setPropertyBinding(String propertyBinding);
	String getPropertyBinding();
}
