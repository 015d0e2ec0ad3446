/*
 * Pairs a message listener type with its activation spec type, both held as Class objects.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultMessageListener.
 */
public interface MessageListener extends Namespace {
	void setActivationSpecType(Class activationSpecType);
	Class getActivationSpecType();
	void setMessageListenerType(Class messageListenerType);
	Class getMessageListenerType();
}
