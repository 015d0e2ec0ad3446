/*
 * Describes one connection definition: the managed connection factory class, the connection
 * factory and connection interfaces with their implementation classes, its config properties, and
 * a JNDI name.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultConnectionDefinition.
 */
public interface ConnectionDefinition extends Namespace, ConnectorConfigPropertyHolder {
	void setManagedConnectionFactoryClass(Class managedConnectionFactoryClass);
	Class getManagedConnectionFactoryClass();
	void setConnectionFactoryInterface(Class connectionFactory);
	Class getConnectionFactoryInterface();
	void setConnectionFactoryImplClass(Class connectionFactoryImplClass);
	Class getConnectionFactoryImplClass();
	void setConnectionInterface(Class connection);
	Class getConnectionInterface();
	void setConnectionImplClass(Class connectionImplClass);
	Class getConnectionImplClass();
	ConfigProperty[] getConfigProperties();
	void setJndiName(String jndiName);
	String getJndiName();
}
