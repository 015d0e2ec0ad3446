/*
 * Adds a display name, an icon and a filter class, each with a getter and a setter, to the
 * Namespace contract.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultFilter.
 */
public interface Filter extends Namespace {
	void setIcon(String icon);
	String getIcon();
	void setDisplayName(String displayName);
	String getDisplayName();
	void setFilterClass(Class filterClass);
	Class getFilterClass();
}
