/*
 * The model of a message-driven bean: transaction type, message settings, resource adapter name,
 * principal and password, messaging type, activation-config properties, message destination and
 * link, and a cap on concurrent instances.
 */
package com.obnefen.eas.api.metamodel;

import java.util.Map;

/**
 * Model interface of DefaultEjbMessageDrivenComponent.
 */
public interface EjbMessageDrivenComponent extends EjbComponent {
	String TX_TYPE_BEAN = "Bean";
	String TX_TYPE_CONTAINER = "Container";

	void setTransactionType(String transactionType);
	String getTransactionType();
	/**
	 * Selector, acknowledge mode, destination type, subscription durability and name and the
	 * connection factory JNDI name have getters only, so this interface cannot change them.
	 */
	String getMessageSelector();
	String getAcknowledgeMode();
	String getDestinationType();
	String getSubscriptionDurability();
	String getConnectionFactoryJndiName();
	void setResourceAdapterPrincipal(String principal);
	String getResourceAdapterPrincipal();
	void setResourceAdapterPassword(String password);
	String getResourceAdapterPassword();
	String getDurableSubscriptionName();
	/**
	 * Activation-config properties are exposed as an array, singly by name, as a value string by
	 * name, and as a raw Map.
	 */
	ActivationConfigProperty[] getActivationConfigProperties();
	ActivationConfigProperty getActivationConfigProperty(String name);
	String getActivationConfigPropertyValue(String name);
	void setResourceAdapterName(String adapterName);
	String getResourceAdapterName();
	void setMessagingType(Class messagingType);
	Class getMessagingType();
	void setMessageDestinationLink(String link);
	String getMessageDestinationLink();
	MessageDestination getMessageDestination();
	void setMessageDestination(MessageDestination destination);
	Map getActivationConfig();
	void setMaxConcurrentInstances(int maxInstances);
	int getMaxConcurrentInstances();
}
