package com.obnefen.eas.api.metamodel;

/**
 * An activation-config-property of a message-driven bean: its name is the property name.
 */
public interface ActivationConfigProperty extends ModelElement {
	void setValue(String value);
	String getValue();
}
