package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 * Deserializes  byte values (i.e. byte and Byte)
 */
public class ByteHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to byte
		String data = new String(ch);
		try {
			// Range is -128 to 127, so "128" throws. Surrounding whitespace is not trimmed.
			setDeserializedValue(new Byte(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Byte", nfe);
		}
	}
}
