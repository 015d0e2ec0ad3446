/*
 * Declares access to the SOAP handler stack of a SAXHandler, and the means of linking that
 * SAXHandler via setSAXHandler.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.deserialization.handlers.SOAPHandler;

public interface SAXHandlerStack {
	
	public void setSAXHandler(SAXHandler saxHandler);
	
	public SAXHandler getSAXHandler();
	
	public int SOAPHandlerStackSize();
	
	public SOAPHandler pushSOAPHandler(SOAPHandler soapHandler);
	
	public SOAPHandler popSOAPHandler();
	
	public SOAPHandler getCurrentSOAPHandler();
}
