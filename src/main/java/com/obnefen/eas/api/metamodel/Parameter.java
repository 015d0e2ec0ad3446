package com.obnefen.eas.api.metamodel;

/**
 * A context-param or init-param: its name is the param-name.
 */
public interface Parameter extends ModelElement {
	void setValue(String value);
	String getValue();
}
