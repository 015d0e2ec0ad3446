package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Deserializes URI values.
 */
public class URIHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate value to a URI
		String data = new String(ch);
		try {
			// Relative references and the empty string are valid URIs, and spaces are not.
			// Whitespace is not trimmed.
			URI uri = new URI(data);
			setDeserializedValue(uri);
		} catch (URISyntaxException use) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not deserialize value: " + data + ", as a java.net.URI", use);
		}
	}
}
