/*
 * Common base for SOAP message-section handlers that only passes the operation info up to
 * AbstractSOAPHandler.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;

import org.apache.log4j.Category;

public class MessageHandler extends AbstractSOAPHandler
{
	protected MessageHandler(OperationInfo messageInfo)
    {
        super(messageInfo);
    }

	private static final Category log = Category.getInstance(MessageHandler.class);
}
