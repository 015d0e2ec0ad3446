package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServletMapping.
 */
public interface ServletMapping extends ModelElement {
	void setURLPattern(String pattern);
	String getURLPattern();
}
