package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 * Deserializes Double values.
 */
public class DoubleHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to Double
		String data = new String(ch);
		// Double trims surrounding whitespace. It also accepts "NaN", "Infinity" and a trailing
		// "d".
		try {
			setDeserializedValue(new Double(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Double", nfe);
		}
	}
}
