package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

/**
 *
 * Deserializes long values (i.e. long and java.lang.Long).
 */
public class LongHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to long
		String data = new String(ch);
		try {
			// Range is that of a 64-bit long. Whitespace and a decimal point make the parse fail.
			setDeserializedValue(new Long(data));
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.lang.Long", nfe);
		}
	}
}
