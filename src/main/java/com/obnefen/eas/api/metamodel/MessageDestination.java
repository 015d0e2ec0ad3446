package com.obnefen.eas.api.metamodel;

/**
 * A message-destination of a module, bound to a JNDI name.
 */
public interface MessageDestination extends ModelElement {
	void setJndiName(String jndiName);
	String getJndiName();
	void setDisplayName(String displayName);
	String getDisplayName();
}
