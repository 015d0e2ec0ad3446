/*
 * Base for the simple-type handlers: it passes null operation info, object and string up to
 * ValueHandler, and StringHandler reads the nilable flag to choose between null and "" when an
 * element ends empty.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.ValueHandler;

import javax.xml.namespace.QName;

/**
 * Value handler for simple types.
 */
public abstract class SimpleHandler extends ValueHandler {
	/**
	 * Is this value nilable?
	 */
	protected boolean nilable = false;

	public SimpleHandler() {
		super((OperationInfo) null, (Object) null, (String) null);
	}

	/**
	 * Inherit
	 */
	public void endElement(QName qname, SOAPDeserializationContext ctx) {
		super.endElement(qname, ctx);
	}
}
