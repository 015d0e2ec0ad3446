/*
 * Handles RPC header entries. Each direct header child that names a part of the operation goes to
 * a fresh RPCBodyHandler with its wrapper preset, so it is read like a body part. A child that
 * matches no part is checked for mustUnderstand instead.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class RPCHeaderHandler extends HeaderHandler
{
	public RPCHeaderHandler(OperationInfo messageInfo)
	{
		super(messageInfo);
	}

	protected void handleElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("RPCHeaderHandler.handleElement: " + name);

		RPCBodyHandler subHandler = null;

		// Find the part corresponding to the header element
		PartInfo partInfo = messageInfo.findPart(name);

		if (partInfo != null)
		{
			// A wrapper named "Header" with no namespace keeps the sub-handler off its fault and
			// operation-lookup paths.
			QName wrapperQName = new QName("Header");
			subHandler = new RPCBodyHandler(messageInfo);
			subHandler.setWrapperQName(wrapperQName);
			// The sub-handler is not pushed itself; only this start event is given to it.
			subHandler.startElement(name, attributes, context);
		}
		else
		{
			// Unknown header: fails if it is marked 'mustUnderstand'.
			handleNotUnderStoodHeader(attributes);
		}
	}

	private static final Category log = Category.getInstance(RPCHeaderHandler.class);
}
