/*
 * A typed configuration property: a Class type, an Object value and a string binding.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultConfigProperty.
 */
public interface ConfigProperty extends ModelElement {
	void setType(Class type);
	Class getType();
	void setValue(Object value);
	Object getValue();
	void setBinding(String string);
	String getBinding();
}
