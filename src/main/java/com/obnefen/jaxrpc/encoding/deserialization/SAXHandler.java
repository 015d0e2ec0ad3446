/*
 * Parses a SOAP message from SAX events by forwarding each one to the SOAPHandler on top of a
 * handler stack, which starts with a RootHandler built from the OperationInfo. The constructor
 * registers this object with the SOAPDeserializationContext, so handlers can push and pop their
 * successors through the context while parsing. Element events become QNames: the namespace URI
 * comes from the event or, when it is empty, from a stack of URIs of open namespaced elements. The
 * prefix is looked up in the mappings that start/endPrefixMapping record in the context. Character
 * chunks are copied to exact length before delivery, and external entities resolve to empty input.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.RootHandler;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.SOAPHandler;

import java.io.StringReader;
import java.util.ListIterator;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler {

	//--- Logging
	private static final Category log  = Category.getInstance(SAXHandler.class);

	/**
	 * Handlers that receive events, topmost active. It holds the RootHandler from construction
	 * until handlers pop it or clearHandlerStack replaces the stack.
	 */
	protected Stack soapHandlerStack = new Stack();

	/** The deserialization context associated with the SAXHandler. */
	protected SOAPDeserializationContext deserializationContext;
	
	// The stack of namespaces.
	private Stack namespaceStack;
	
	// The root handler.
	private RootHandler root;
			
	/**
	 * The root is pushed here, so the first parser event already finds a handler. The context is
	 * linked first so that it can forward stack calls to this object.
	 */
	public SAXHandler(SOAPDeserializationContext deserializationContext, 
					  OperationInfo messageInfo) {
		this.deserializationContext = deserializationContext;
		deserializationContext.setSAXHandler(this);
		
		root = new RootHandler(messageInfo);
		pushSOAPHandler(root);
		
		namespaceStack = new Stack();
	}
		
	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException {
				
		// Cut down the char array to the supplied length.
		SOAPHandler currentHandler = getCurrentSOAPHandler();
		// SOAPHandler.characters takes only an array, so the range start..start+length is copied
		// into an array of exactly that size; for example, start 4 and length 3 yields a 3-char
		// array.
		char[] cuttedChars = new char[length];
		System.arraycopy(ch, start, cuttedChars, 0, length);
		currentHandler.characters(cuttedChars, deserializationContext);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		// The end of the document reaches the current handler as an endElement with a null QName.
		getCurrentSOAPHandler().endElement(null, deserializationContext);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		// The context drops the most recently added mapping for this prefix, so an outer
		// declaration of the same prefix becomes visible again.
		super.endPrefixMapping(prefix);
		deserializationContext.endPrefixMapping(prefix);
	}

	/**
	 * @see org.xml.sax.ErrorHandler#error(SAXParseException)
	 */
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}
	
	/**
	 * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(
	 *          char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException {
			
		super.ignorableWhitespace(ch, start, length);
	}
	
	/**
	 * @see org.xml.sax.DTDHandler#notationDecl(
	 *          java.lang.String, java.lang.String, java.lang.String)
	 */
	public void notationDecl(String name, String publicId, String systemId)
		throws SAXException {
		super.notationDecl(name, publicId, systemId);
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(
	 *          java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data)
		throws SAXException {
		super.processingInstruction(target, data);
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(
	 *          java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException {
		// External entities are never fetched; an empty source is supplied instead.
		return new InputSource(new StringReader(""));
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(
	 *          org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		super.skippedEntity(name);
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {		
	}


	
		
	// uri: Namespace
	// localName: Name
	public void startElement(
							 String uri,
							 String localName,
							 String qName,
							 Attributes attributes)
		throws SAXException {
			
		SOAPHandler currentHandler = getCurrentSOAPHandler();
			
		// Only elements with a non-empty URI push onto namespaceStack, and endElement pops under
		// the same test, so pushes and pops stay paired.
		if ((uri != null) && (uri.length() > 0)) {
			namespaceStack.push(uri);	
		}
		else {
			// An element without a URI inherits the URI of the nearest open namespaced element. If
			// none is open, peek throws EmptyStackException.
			uri = (String) namespaceStack.peek();	
		}
		
		// Find namespace prefix.
		String prefix = deserializationContext.findNamespacePrefix(uri);
		
		// javax.xml.namespace.QName rejects a null prefix with IllegalArgumentException, so the
		// URI needs a mapping recorded in the context.
		QName qname = new QName(uri, localName, prefix);		
		
		currentHandler.startElement(qname, attributes, deserializationContext);
	}
	
	public void endElement(String uri,
						   String localName,
						   String qName)
		throws SAXException {
		
		SOAPHandler currentHandler = getCurrentSOAPHandler();
		
		// The pop happens before the prefix lookup, but uri still holds this element's own URI, so
		// the QName matches the one built in startElement.
		if ((uri != null) && (uri.length() > 0)) {
			namespaceStack.pop();
		}
		else {
			uri = (String) namespaceStack.peek();
		}
		
		// Find namespace prefix.
		String prefix = deserializationContext.findNamespacePrefix(uri);
		
		QName qname = new QName(uri, localName, prefix);		
		
		currentHandler.endElement(qname, deserializationContext);
	}
	
	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(
	 *		String, String)
	 */
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException {
		// Mappings arrive before the startElement they belong to, and endPrefixMapping removes
		// them after their element closes.
		deserializationContext.startPrefixMapping(prefix, uri);
	}
	
	/**
	 * @see org.xml.sax.DTDHandler#unparsedEntityDecl(
	 *		java.lang.String, java.lang.String,
	 *		java.lang.String, java.lang.String)
	 */
	public void unparsedEntityDecl(
								   String name,
								   String publicId,
								   String systemId,
								   String notationName)
		throws SAXException {
		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}
	
	/**
	 * @see org.xml.sax.ErrorHandler#warning(SAXParseException)
	 */
	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
	}
	
	//=== Methods related to the SOAPHandlerStack===
	
	public void clearHandlerStack()	{
		// This also discards the RootHandler; until the next push, getCurrentSOAPHandler throws
		// EmptyStackException.
		this.soapHandlerStack = new Stack();
	}
	
	public int handlerStackSize () {
		return soapHandlerStack.size();
	}
	
	/**
	 * Stack's listIterator runs from index 0, so the log lists handlers from bottom (root) to top.
	 */
	protected void logStack(String msg) {
		StringBuffer sb = new StringBuffer();
		sb.append("BEGIN ");
		sb.append(msg);
		sb.append("------------\n");
		
		ListIterator li = this.soapHandlerStack.listIterator();
		while (li.hasNext()) {
			SOAPHandler element = (SOAPHandler) li.next();
			sb.append(element.getClass().getName());
			sb.append("\n");
		}
		
		sb.append("END ");
		sb.append(msg);
		sb.append("------------\n");
		
		log.debug(sb.toString());
	}
	
	public SOAPHandler pushSOAPHandler(SOAPHandler soapHandler)	{
		
		// Stack.push returns its argument, so callers get back the handler they pushed.
		SOAPHandler sh = (SOAPHandler)this.soapHandlerStack.push(soapHandler);
		
		// The log message is built only when debug output is on.
		if (log.isDebugEnabled()) {
			logStack(new StringBuffer("PUSH [").append(soapHandler.getClass().getName()).append("]").toString());
		}
		
		return sh;
	}
	
	public SOAPHandler popSOAPHandler()	{
		SOAPHandler top = (SOAPHandler)this.soapHandlerStack.pop();
		
		if (log.isDebugEnabled()) {
			logStack(new StringBuffer("POP [").append(top.getClass().getName()).append("]").toString());
		}
		
		return top;
	}
	
	/**
	 * This is only a peek, so the handler stays on the stack; on an empty stack it throws
	 * EmptyStackException.
	 */
	public SOAPHandler getCurrentSOAPHandler()	{
		return (SOAPHandler)this.soapHandlerStack.peek();
	}
	
	/**
	 * The OperationInfo comes from the root handler created in the constructor, even after it has
	 * been popped.
	 */
	public OperationInfo getMessageInfo() {
		return root.getMessageInfo();
	}
}
