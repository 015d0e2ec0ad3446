/*
 * Holds the shared state of one SOAP deserialization pass: the prefix/URI mappings in scope, the
 * encoding style, the request and part-use flags, and the values resolved by id. Listeners that
 * wait for an id are queued; idResolved stores the value, notifies matching listeners and removes
 * them. resolvePendingReferences does the same for the remaining ids using MIME parts from the
 * MessageAnalyser. Handler stack calls are forwarded to the linked SAXHandler. Deserializers are
 * looked up in the type mapping for the current encoding style, and one is registered on demand
 * when none exists.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.SOAPHandler;
import com.obnefen.jaxrpc.encoding.deserialization.listeners.DeserializationListener;
import com.obnefen.jaxrpc.encoding.deserialization.listeners.PartDeserializationListener;
import com.obnefen.jaxrpc.encoding.typemapping.SOAPTypeMapping;
import com.obnefen.jaxrpc.formatters.MessageAnalyser;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.util.xml.PrefixNamespaceURIPair;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.AbstractEnumerationClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class SOAPDeserializationContext
	extends SerializationDeserializationContext
	implements Listeners, SAXHandlerStack, DeserializerLookup {

	private static final Category log  = Category.getInstance(SOAPDeserializationContext.class);
	
	/** The current encodingStyle for this context. */
	protected String encodingStyle;

	protected Attributes elementAttributes;
	protected Map deserializedData = new HashMap();
	protected Map storedValues = new HashMap();
	/**
	 * Prefix/URI pairs in declaration order; startPrefixMapping appends and endPrefixMapping
	 * removes the newest pair with that prefix.
	 */
	protected LinkedList declaredNamespaces;
	protected MessageAnalyser messageAnalyser; 

	/** Request or Response. */ 
	protected boolean request;
	
	/** Is this part style = part */
	protected boolean partUse;
	
	public SOAPDeserializationContext(
									  TypeRepository typeRepository,
									  MessageAnalyser messageAnalyser) {
										
		super(typeRepository);
		request = false;

		declaredNamespaces = new LinkedList();		

		this.messageAnalyser = messageAnalyser;
	}
	
	//=== DeserializationListener functionality.===

	protected List deserializationListeners = new ArrayList();
	/**
	 * Values keyed by the id exactly as passed to idResolved.
	 */
	protected Map resolvedIDs = new HashMap();
	
	public void registerDeserializationListener(
												DeserializationListener deserializationListener) {
													
		// Put listener in queue.
		deserializationListeners.add(deserializationListener);
	}

	/**
	 * Returns true while at least one listener is still waiting.
	 */
	public boolean moreListenersRegistered() {
		if (deserializationListeners.size() > 0)
			return true;
		else
			return false;
	}

	/** Stores the resolved value and notifies the listeners waiting for the id. */
	public void idResolved(String id, Object value) {

		// Put in part resolved Map.
		resolvedIDs.put(id, value);

		// Signal to any listeners.
		List toBeRemoved = new ArrayList();
		// Matches are collected and removed after the loop, because removing from the list while
		// its iterator is walking it would throw ConcurrentModificationException.
		Iterator iter = deserializationListeners.iterator();
		while (iter.hasNext()) {
			DeserializationListener deserializationListener =
				(DeserializationListener) iter.next();

			if (id.equals(deserializationListener.getID())) {
								
				//--- Signal the id is resolved.
				deserializationListener.idResolved(value);

				// Add listener to be removed.
				toBeRemoved.add(deserializationListener);
			}
		}

		// Remove listeners that has been notified.
		iter = toBeRemoved.iterator();
		while (iter.hasNext()) {
			DeserializationListener deserializationListener =
				(DeserializationListener) iter.next();
			deserializationListeners.remove(deserializationListener);
		}
	}

	public void insertTypeInListener(String id, QName type) {
		
		// Signal to any listeners.
		Iterator iter = deserializationListeners.iterator();
		while (iter.hasNext()) {
			DeserializationListener deserializationListener =
				(DeserializationListener) iter.next();

			// Only PartDeserializationListeners get the type. The listener stays queued, and a
			// null type leaves the Java type null.
			if (id.equals(deserializationListener.getID()) &&
				deserializationListener instanceof PartDeserializationListener) {
				
				Type javaType = null;
				if (type != null) {
					javaType = getTypeRepository().getType(type);					
				}

				PartDeserializationListener partListener = (PartDeserializationListener)deserializationListener;
				partListener.setXmlType(type);
				partListener.setJavaType(javaType);
			}
		}
	}
	
	/**
	 * For example, "#a0" and "a0" both look up "a0".
	 */
	public Object getResolvedID (String id) {
		
		/* Check if id is on the form "#a0", then remove first char and 
		 * try again.
		 */
		if (id.startsWith("#")) {
			id = id.substring(1);
		}
		return this.resolvedIDs.get(id);
	}	

	//=== Methods related to the SAXHandlerStack===
	
	protected SAXHandler saxHandler;

	public void setSAXHandler(SAXHandler saxHandler) {
		this.saxHandler = saxHandler;
	}

	public SAXHandler getSAXHandler() {
		return this.saxHandler;
	}

	/**
	 * Unlike the forwarding methods below, this has no null check, so setSAXHandler must have been
	 * called.
	 */
	public int SOAPHandlerStackSize() {
		return this.saxHandler.handlerStackSize();
	}

	/**
	 * Without a linked SAXHandler nothing is pushed and null is returned.
	 */
	public SOAPHandler pushSOAPHandler(SOAPHandler soapHandler) {
		SOAPHandler top = null;

		if (saxHandler != null) {
			top = saxHandler.pushSOAPHandler(soapHandler);
		}

		return top;
	}

	public SOAPHandler popSOAPHandler() {
		SOAPHandler top = null;

		if (saxHandler != null) {
			top = saxHandler.popSOAPHandler();
		}

		return top;
	}

	public SOAPHandler getCurrentSOAPHandler() {

		SOAPHandler top = null;

		if (saxHandler != null) {
			top = saxHandler.getCurrentSOAPHandler();
		}

		return top;
	}
	
	/**
	 * Create a QName from a string.
	 * The prefix index 0 and local tag index 1, of the string.
	 * The namespace URI cannot be determined on a stand-a-lone basis, the
	 * DeserializationContext must translate it. If the uri cannot be mapped,
	 * the function returns null.
	 */
	public QName getQNameFromType(String type) {
		// For example, "ns1:Item" gives prefix "ns1" and local part "Item"; a string with no colon
		// or with two colons returns null.
		String[] parts = type.split(":");
		if (parts.length != 2) {
			return null;
		}
				
		// Find namespace uri.
		String uri = findNamespaceUri(parts[0]);
		if (uri == null) {
			return null;
		}		
		return new QName(uri, parts[1], parts[0]);		
	}
	
	public String getEncodingStyle() {
		return encodingStyle;
	}

	public void setEncodingStyle(String encodingStyle) {
		this.encodingStyle = encodingStyle;
	}	
	
	public SOAPDeserializer findDeserializer(QName qname, boolean isLiteral){	
		Class javaClass = null;
		Type wsdlType = null;
		javaClass = getTypeRepository().getJavaClassFromXmlType(qname);
		wsdlType = getTypeRepository().getType(qname);
		
		return findDeserializer(qname, javaClass, wsdlType, isLiteral);
	
	}
	
	private SOAPDeserializer findDeserializer(QName qname, Class javaType, 
											  Type wsdlType, boolean isLiteral) {
		
		// The factory comes from the type mapping registered for the current encodingStyle, so
		// setEncodingStyle must run before lookups.
		SOAPTypeMapping tm = (SOAPTypeMapping)this.typeMappingRegistry.getTypeMapping(
																	   this.encodingStyle);	
		
		SOAPDeserializerFactory dsf = (SOAPDeserializerFactory)tm.getDeserializer(
																			 javaType, qname);		
		if (dsf == null) {
			if (log.isDebugEnabled())
			log.debug(new StringBuffer("Could not find deserializer for: ").append(javaType).append(" - ").append(wsdlType).toString());
			
			// Lazily register a deserializer for the type and look it up again.
			registerNewTypeMapping(javaType, qname, wsdlType, isLiteral);			
			// After registering, the lookup runs again from the QName, which re-reads the Java
			// class and WSDL type from the repository.
			return findDeserializer(qname, isLiteral);
		}
			
		return dsf.getDeserializer(isLiteral);	
	}

	public String findNamespaceUri(String prefix) {
		// The last pair with this prefix wins. Pairs are removed when their element ends, so
		// this is the declaration in scope.
		ListIterator it = this.declaredNamespaces.listIterator(this.declaredNamespaces.size());
		// Scanning runs from newest to oldest, so an inner redeclaration of a prefix hides the
		// outer one.
		while(it.hasPrevious()) {
			PrefixNamespaceURIPair element = (PrefixNamespaceURIPair)it.previous();
			if (element.getPrefix().equals(prefix)) {
				return element.getUri();
			}
		}		
		return null;
	}
	
	public String findNamespacePrefix(String uri) {
		// Scanning runs from oldest to newest, so when several prefixes map to one URI, the
		// earliest declared prefix still in scope wins.
		Iterator it = this.declaredNamespaces.iterator();
		while(it.hasNext()) {
			PrefixNamespaceURIPair element = (PrefixNamespaceURIPair)it.next();
			if (element.getUri().equals(uri)) {
				return element.getPrefix();
			}
		}		
		return null;
	}
	
	private void registerNewTypeMapping(
										Class javaClass,
										QName xmlType, 
										Type javaType,
										boolean isLiteral) {
	
		TypeMapping tm = getTypeMappingRegistry().getTypeMapping(this.encodingStyle);
	
		SOAPDeserializerFactory dsf = new SOAPDeserializerFactory();
		SOAPDeserializer deserializer = null;

		// The deserializer class follows the WSDL type: array, bean, enumeration, or simple type
		// otherwise. Beans use JavaBeanSOAPDeserializer whether literal or encoded.
		if (javaType instanceof ArrayType) {
			deserializer = new ArrayTypeSOAPDeserializer(javaClass, xmlType);
		}else if (javaType instanceof JavaBeanClass) {
			
			if (isLiteral) {
				deserializer = new JavaBeanSOAPDeserializer (javaClass, xmlType);
			}
			else {
				deserializer = new JavaBeanSOAPDeserializer (javaClass, xmlType);
			}
		} else if (javaType instanceof AbstractEnumerationClass) {
			deserializer = new EnumerationSOAPDeserializer(javaClass, xmlType);
		} else {

			deserializer = 	
				new SimpleTypeSOAPDeserializer(
											   javaClass, xmlType, isLiteral);
		}
	
		// The serializer already mapped for this pair is registered again together with the new
		// factory.
		dsf.addDeserializer(deserializer, isLiteral);
		tm.register(
					javaClass,
					xmlType, 
					tm.getSerializer(javaClass, xmlType),
					dsf);
	}
	
	public boolean isRequest () {
		return request;	
	}
	
	public void setRequest (boolean b) {
		request = b;	
	}
	
	public void setPartUse (boolean b) {
		partUse = b;
	}
	
	public boolean getPartUse () {
			return partUse;
	}	
	
	public void startPrefixMapping(String prefix, String uri) {
		declaredNamespaces.addLast(new PrefixNamespaceURIPair(prefix, uri));
	}

	public void endPrefixMapping(String prefix) {
		// Only the newest pair with the prefix is removed, matching the nesting of SAX start/end
		// prefix events.
		ListIterator it = this.declaredNamespaces.listIterator(this.declaredNamespaces.size());
		while(it.hasPrevious()) {
			if (((PrefixNamespaceURIPair)it.previous()).getPrefix().equals(prefix)) {
				it.remove();
				return;
			}
		}
	}
	
	/**
	 * Each call resolves the first queued listener. idResolved removes every listener with that
	 * id, so the queue shrinks and the recursion ends when it is empty.
	 */
	public void resolvePendingReferences () throws MessagingException {
				
		Iterator pendingRefs = deserializationListeners.iterator();
		if (pendingRefs.hasNext()) {
			DeserializationListener element = 
				(DeserializationListener) pendingRefs.next();
			
			String id = element.getID();
		
			// An id of the form "x:abc" is looked up as "abc", while idResolved still gets the
			// full id so the listeners match.
			String[] parts = id.split(":");
			
			if (parts.length == 2) {
				id = parts[1];    
			}    
		
			Object value = this.messageAnalyser.getMimePartValue(id);			
			this.idResolved(element.getID(), value);
			
			// Try to resolve new pending references.
			resolvePendingReferences();
		}			
	}	
}
