/*
 * Skips a whole subtree: it counts nested start events and pops itself at the first end event that
 * arrives while the count is zero. For example, pushed after <a> starts, it sees <b> (1), </b> (0)
 * and then </a> (0, pop).
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class IgnoreElementHandler extends AbstractSOAPHandler
{
	private int stack = 0;

	public IgnoreElementHandler(OperationInfo messageInfo)
	{
		super(messageInfo);
	}

	public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("IgnoreElementHandler.startElement: " + name);

		stack++;
	}

	public void endElement(QName name, SOAPDeserializationContext context)
	{
		if (log.isDebugEnabled())
			log.debug("IgnoreElementHandler.endElement: " + name);

		// At zero, the end event belongs to the element whose start came before this handler was
		// pushed.
		if (stack == 0)
			popSOAPHandler(context);
		else
			stack--;
	}

	private static final Category log = Category.getInstance(IgnoreElementHandler.class);
}
