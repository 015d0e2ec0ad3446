package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.math.BigDecimal;

/**
 * Deserializes BigDecimal values.
 */
public class BigDecimalHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to BigDecimal
		String data = new String(ch);
		try {
			// BigDecimal does not trim, so surrounding whitespace makes the parse fail. Exponent
			// forms such as "1.5E3" are accepted.
			setDeserializedValue(new BigDecimal(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.math.BigDecimal", nfe);
		}
	}
}
