package com.obnefen.eas.api.metamodel;

/**
 * A connector or connection definition: holds the config-properties of ra.xml, which the
 * server descriptor may set.
 */
public interface ConnectorConfigPropertyHolder {
	String getName();
	ConfigProperty getConfigProperty(String name);
	void addModelElement(ModelElement me);
}
