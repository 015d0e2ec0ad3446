package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 *
 * Deserializes Boolean values.
 */
public class BooleanHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to Boolean
		String data = new String(ch);
		try {
			// Any text other than "true", ignoring case, yields false. So "TRUE" gives true, while
			// "1" or " true" give false.
			setDeserializedValue(new Boolean(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing, as in the other simple handlers.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Boolean", nfe);
		}
	}
}
