package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Deserializes String (and java.lang.String) values.
 * <p/>
 * May be the one and only handler to deal with multiple
 * character data events...
 */
public class StringHandler extends SimpleHandler {
	private static final Category log = Category.getInstance(StringHandler.class);

	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		if (log.isDebugEnabled())
			log.debug("characters called in StringHandler");

		// Convert to string
		String data = new String(ch);

		if (log.isDebugEnabled())
			log.debug("Deserialized data: " + data);

		// Is this part of an CDATA event?
		Object prevData = getDeserializedValue();
		// Text can arrive in several character events, such as around entities or CDATA. Each
		// chunk is appended to the String built so far.
		if ((prevData != null) && (prevData instanceof String)) {
			setDeserializedValue(((String) prevData) + data);
		} else {
			setDeserializedValue(data);
		}
	}

	/**
	 * End scope.
	 */
	public void endElement(QName qname, SOAPDeserializationContext ctx) {
		// An element with no text yields "" unless nilable, in which case it stays null. This is
		// set before calling super, so the default is in place when the element closes.
		if ((getDeserializedValue() == null) && !nilable) setDeserializedValue("");
		super.endElement(qname, ctx);
	}
}
