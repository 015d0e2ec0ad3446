/*
 * Builds a QName from element text: exactly one colon means prefix:local, with the prefix resolved
 * to a namespace URI through the context; any other text becomes a QName whose local part is the
 * whole text.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class QNameHandler extends SimpleHandler {
	private static final Category log = Category.getInstance(QNameHandler.class);

	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate char data to a QName using the full ns:value
		String data = new String(ch);

		if (log.isDebugEnabled())
			log.debug("QName data from stream: " + data);

		// "a:b:c" gives three parts and "p:" gives one, since trailing empty parts drop, so both
		// keep the whole text.
		String[] split = data.split(":");

		// Do we have no namespace or more than one?
		if (split.length != 2) {
			QName qname = new QName(data);
			setDeserializedValue(qname);
		} else {
			String namespaceURI = ctx.findNamespaceUri(split[0]);
			if (namespaceURI == null) {
				setDeserializedValue(null);
				throw new JAXRPCEncodingException("Could not find the namespaceURI from the prefix: " +
						split[0] + " of the QName value: " + data);
			}
			QName qname = new QName(namespaceURI, split[1], split[0]);
			setDeserializedValue(qname);
		}
	}
}
