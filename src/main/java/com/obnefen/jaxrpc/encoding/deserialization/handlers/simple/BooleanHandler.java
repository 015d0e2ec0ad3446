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
			// "true" or "1" yields true, "false" or "0" yields false (case ignored, surrounding
			// whitespace trimmed); any other text is rejected.
			String value = data.trim();
			if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
				setDeserializedValue(Boolean.TRUE);
			} else if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
				setDeserializedValue(Boolean.FALSE);
			} else {
				throw new NumberFormatException(data);
			}
		} catch (NumberFormatException nfe) {
			// Cleared before throwing, as in the other simple handlers.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Boolean", nfe);
		}
	}
}
