package com.obnefen.jaxrpc.encoding.deserialization.listeners;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.util.activation.StringDataSource;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * Abstract class implementing parts of the Deserialization listener interface.
 */
public abstract class AbstractDeserializationListener implements DeserializationListener {
	
	/**
	 * Current listener id.
	 */
	protected String id;

	/**
	 * Deserialization context.
	 */
	protected SOAPDeserializationContext context;

    /**
     * Set the listener ID.
	 * 
     * @param id
     */
    public void setID(String id) {
		// Strip the leading '#' of an href reference.
		if (id.startsWith("#")) {
			// An href such as "#item1" must match the plain id "item1", so only a single leading
			// '#' is removed. A null id throws NullPointerException here.
			id = id.substring(1);
		}
		this.id = id;
    }
   
    /**
     * Get the current Id.
	 * 
     * @return
     */
    public String getID() {
		return id;
    }
	
    /**
     * Code to be invoked when the id attribute for the current deserialized value is 
	 * resolved.
	 * 
     * @param deserializedValue
     */
    public abstract void idResolved(Object deserializedValue);

    /**
     * Set the deserialization context.
	 * 
     * @param context
     */
    public void setContext(SOAPDeserializationContext context) {
		this.context = context;
    }
  
	/**
	 * This code checks that if a datahandler is expected and the value is a string then we need
	 * to create a Datahandler that encapsulates the string.
	 *
	 * @param clazz
	 * @param deserializedValue
	 *
	 * @return
	 */
	protected Object checkMimeValue(Class clazz, Object deserializedValue) {
        // A null value or an unknown target class passes through unchanged.
        if (deserializedValue != null && clazz != null) {
			// Check for DataHandler
            if (DataHandler.class.isAssignableFrom(clazz)) {
                if (deserializedValue instanceof DataHandler) {
                    return deserializedValue;
                }
                if (deserializedValue instanceof String) {
                    DataSource source = new StringDataSource((String) deserializedValue);
                    return new DataHandler(source);
                }
            }
        }
		return deserializedValue;
	}
}
