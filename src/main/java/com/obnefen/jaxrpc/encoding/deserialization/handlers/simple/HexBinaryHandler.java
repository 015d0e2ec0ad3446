package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.util.Hex;

import org.apache.log4j.Category;

/**
 * Deserializes hexBinary values, to byte[].
 */
public class HexBinaryHandler extends SimpleHandler {
	/**
	 * Logger used only to trace the raw text before it is decoded.
	 */
	private static final Category log = Category.getInstance(HexBinaryHandler.class);

	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Log the data
		String data = new String(ch);

		// The check skips building the message string when debug is off. Each call decodes only
		// its own chunk.
		if (log.isDebugEnabled())
			log.debug("HexBinary data from stream: " + data);

		// Set the new hex-decoded value
		setDeserializedValue(Hex.decode(data));
	}
}
