/*
 * Holds an attribute's required, runtime-expression and fragment flags and its type class.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultTagAttribute.
 */
public interface TagAttribute extends ModelElement {
	void setRequired(boolean required);
	boolean getRequired();
	void setRTExprValue(boolean value);
	boolean getRTExprValue();
	void setType(Class type);
	Class getType();
	void setFragment(boolean fragment);
	boolean isFragment();
}
