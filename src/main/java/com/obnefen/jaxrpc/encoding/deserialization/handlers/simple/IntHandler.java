package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 * Deserializes int values (i.e. int and java.lang.Integer).
 * @see java.lang.Integer
 */
public class IntHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to integer 
		String data = new String(ch);
		try {
			// Range is -2147483648 to 2147483647, and larger values throw. Whitespace and a "+"
			// sign are not trimmed off.
			setDeserializedValue(new Integer(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Integer", nfe);
		}
	}
}
