package com.obnefen.jaxrpc.encoding.deserialization.listeners;

import com.obnefen.jaxrpc.encoding.deserialization.handlers.ArrayHandler;

import java.lang.reflect.Array;

/**
 * Hook deserialized elements into the correct place into arrays.
 */
public class ArrayInsertDeserializationListener
    extends AbstractDeserializationListener {

	/**
	 * Current array index.
	 */
    protected int arrayIndex;
	/**
	 * Current array handler.
	 */
    protected ArrayHandler arrayHandler;

	/**
	 * Constructor.
	 * 
	 * @param arrayIndex
	 * @param arrayHandler
	 */	
    public ArrayInsertDeserializationListener(
        int arrayIndex,
        ArrayHandler arrayHandler) {
        this.arrayIndex = arrayIndex;
        this.arrayHandler = arrayHandler;
    }

	/**
	 * {@inheritDoc}
	 */
	public void idResolved(Object deserializedValue) {
		// The target type is the array's element class, taken when the id resolves.
		Class clazz = arrayHandler.getArrayHelper().getArrayElementClass();
		
		// A String must be wrapped before Array.set when the elements are DataHandlers, or
		// Array.set rejects it.
		deserializedValue = checkMimeValue(clazz,deserializedValue);
		
        // Writes into the array the handler already holds, at the index fixed at construction. An
        // index outside the array throws ArrayIndexOutOfBoundsException.
        Array.set(
            arrayHandler.getDeserializedValue(),
            arrayIndex,
            deserializedValue);
	}
}
