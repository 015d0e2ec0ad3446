package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.util.Base64;

import org.apache.log4j.Category;

/**
 * Deserializes base64Binary values, to byte[].
 */
public class Base64BinaryHandler extends SimpleHandler {
	/**
	 * Logger used only to trace the raw text before it is decoded.
	 */
	private static final Category log = Category.getInstance(Base64BinaryHandler.class);

	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Log the data
		String data = new String(ch);

		// The check skips building the message string when debug is off. Only the chunk passed in
		// this call is decoded; nothing is joined to an earlier value.
		if (log.isDebugEnabled())
			log.debug("Base64Binary data from stream: " + data);

		// Set the new base64-decoded value
		setDeserializedValue(Base64.base64ToByteArray(data));
	}
}
