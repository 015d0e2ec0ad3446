package com.obnefen.eas.api.metamodel;

/**
 * Mixin: ConnectorConfigPropertyHolder.
 */
public interface ConnectorConfigPropertyHolder {
	String getName();
	ConfigProperty getConfigProperty(String name);
	void addModelElement(ModelElement me);
}
