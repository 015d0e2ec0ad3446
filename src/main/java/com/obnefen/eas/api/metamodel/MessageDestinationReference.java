/*
 * Refers to a message destination by a link string, a type Class and a usage string.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultMessageDestinationReference.
 */
public interface MessageDestinationReference extends ModelElement {
	String getDestinationLink();
	void setDestinationLink(String destinationLink);
	Class getDestinationType();
	void setDestinationType(Class type);
	String getDestinationUsage();
	void setDestinationUsage(String destinationUsage);
	/**
	 * Gives a MessageDestination object for the link, next to the raw string from
	 * getDestinationLink.
	 */
	MessageDestination getDestinationLinkValue();
}
