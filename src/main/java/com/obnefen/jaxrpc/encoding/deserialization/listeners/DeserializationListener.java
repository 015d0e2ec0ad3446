package com.obnefen.jaxrpc.encoding.deserialization.listeners;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 * The interface for entities that wants to be plugged into the deserialization phase.
 * The DeserializationListener can be registered with a SOAPDeserializationContext and
 * will be delegated to after the usual steps in the deserialization process.
 */
public interface DeserializationListener {

	/**
	 * Call-back method in which the listener is notified of the value resolved for
	 * its id.
	 * 
	 * @param id
	 */
	void idResolved(Object id);

	/**
	 * Call-back method in which the listener is notified of the id for the type it should
	 * replace the current object in.
	 * 
	 * @param ref
	 */ 
	void setID(String ref);
	
	/**
	 * Get the id of the current listener.
	 * 
	 * @return
	 */
	String getID();

	/**
	 * Set the context.
	 * 
	 * @param context
	 */
	void setContext(SOAPDeserializationContext context);
	
}
