package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.util.Base64;

import org.apache.log4j.Category;

/**
 * Deserializes SoapBase64 values, to byte[].
 */
public class SoapBase64Handler extends SimpleHandler {
	/**
	 * Logger used only to trace the raw text before it is decoded.
	 */
	private static final Category log = Category.getInstance(SoapBase64Handler.class);

	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Log the data
		String data = new String(ch);

		// The check skips building the message string when debug is off. Each call decodes only
		// its own chunk.
		if (log.isDebugEnabled())
			log.debug("SoapBase64 data from stream: " + data);

		// Set the new base64-decoded value
		setDeserializedValue(Base64.base64ToByteArray(data));
	}
}
