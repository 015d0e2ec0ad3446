/*
 * Holds a preference's string values as an array and a readonly flag.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortletPreference.
 */
public interface PortletPreference extends ModelElement {
	void setValues(String[] values);
	String[] getValues();
	void setReadonly(boolean readonly);
	boolean isReadonly();
}
