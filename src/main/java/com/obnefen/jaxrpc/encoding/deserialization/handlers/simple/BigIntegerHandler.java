package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.math.BigInteger;

/**
 * Deserializes BigInteger values.
 */
public class BigIntegerHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to BigInteger
		String data = new String(ch);
		try {
			// BigInteger accepts only an optional sign and digits. "1.0" and surrounding
			// whitespace both fail.
			setDeserializedValue(new BigInteger(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.math.BigInteger", nfe);
		}
	}
}
