/*
 * Serializes an OperationInfo into a SOAP envelope for both the request and the response
 * formatter. A subclass's handleMessage fills messageInfo, typeRepository, typeMappingRegistry and
 * message, then calls generalSetup, which builds fresh streams, writers and a serialization
 * context from those fields, and then serialize. serialize first writes the optional Header and
 * the Body through a separate body writer, so that the namespace declarations it collects can be
 * put on the Envelope element; the body bytes are then appended to the envelope stream, which is
 * left in soapStream. Header and body parts both go through encodeParameters, which skips parts
 * that travel only in the other direction.
 */
package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfoReader;
import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.encoding.serialization.ExceptionSerializer;
import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializationContext;
import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializer;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.MessageKeys;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.maps.DeferredSerializations;
import com.obnefen.jaxrpc.maps.SerializationInfo;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.xml.PrefixNamespaceURIPair;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.util.xml.XMLWriterFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * An abstract base implementation, used by both the client and server
 * side Java2SOAP formatter classes.
 */
public abstract class AbstractJava2SOAPFormatter extends AbstractFormatter 
	implements Sink {

	private final static org.apache.log4j.Category log = 
			org.apache.log4j.Category.getInstance(AbstractJava2SOAPFormatter.class);
	
	/**
	 * Receives the Header and Body markup, written before the envelope so its namespace
	 * declarations are known in time.
	 */
	private ByteArrayOutputStream soapStreamBody;
	
	/**
	 * Receives the Envelope start tag, then the copied body bytes, then the Envelope end tag.
	 */
	private ByteArrayOutputStream soapStreamEnvelope;
	
	/**
	 * Set by serialize to the envelope stream; subclasses read the finished SOAP bytes from it,
	 * which are empty when returnIsVoid skipped all writing.
	 */
	protected ByteArrayOutputStream soapStream;
	
	protected TypeMappingRegistry typeMappingRegistry;
	
	protected SOAPSerializationContext context;
	
	protected DeferredSerializations map;
	
	protected TypeRepository typeRepository;
	
	protected WSDLDefinition definition;
	
	private XMLWriter xmlWriterEnvelope;
	
	private XMLWriter xmlWriterBody;
	
	protected OperationInfo messageInfo;
	
	/**
	 * When true, serialize writes nothing; it keeps its default false unless a subclass assigns
	 * it, which the request formatter never does.
	 */
	protected boolean returnIsVoid;
	
	/**
	 * Message whose MIME_PARTS entry serialize fills in.
	 */
	protected Message message;
	
	
	/**
	 * Sets up operations, which are common to both the client and the server 
	 * direction.
	 */
	protected void generalSetup() {
		
		// New streams on each call, so output from an earlier message on the same instance does
		// not carry over.
		soapStreamEnvelope = new ByteArrayOutputStream();
		soapStreamBody = new ByteArrayOutputStream();
		XMLWriterFactory xmlWriterFactory 
				= XMLWriterFactory.newInstance();
		
		// A failure to create a writer is only logged; the writer field is then not reassigned.
		try {
			xmlWriterEnvelope 
					= xmlWriterFactory.createXMLWriter(soapStreamEnvelope,	"UTF-8", false);
			xmlWriterBody 
					= xmlWriterFactory.createXMLWriter(soapStreamBody, "UTF-8", false);
		} catch (UnsupportedEncodingException e) {
			log.error("UnsupportedEncodingException occurred");
		} catch (IOException e) {
			log.error("IOException occurred");
		}
		map = new DeferredSerializations();
		// The context captures typeRepository and messageInfo as they are now, so subclasses must
		// set them before calling this.
		context = new SOAPSerializationContext(typeRepository, messageInfo);
		// serialize reads this same DeferredSerializations instance to finish deferred work after
		// the body parts.
		context.setDeferredSerializations(map);
		context.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		((SerializationDeserializationContext) context).
				setTypeMappingRegistry(typeMappingRegistry);
	}
	
	/**
	 * Main functionality, common to both the server and client 
	 * formatters. Formats the parts of the current operation info 
	 * as a SOAP message.
	 */
	protected void serialize() {
				
		if (! returnIsVoid) {
			
			// We need to encode the header parts
			Iterator headerParts = messageInfo.getHeaderParts();
			// Counting consumes the iterator, so a fresh one is fetched before encoding; the
			// Header element is written only when at least one part travels in this direction.
			int numberOfHeaderParts= calculateNumberOfHeaderParts(headerParts);
			if (numberOfHeaderParts > 0) {
				headerParts = messageInfo.getHeaderParts();
				xmlWriterBody.startElement("http://schemas.xmlsoap.org/soap/envelope/"
																	 , "Header");
				context.setMessagePartType(SOAPSerializationContext.HEADER);
				encodeParameters(messageInfo
													 , headerParts
													 , xmlWriterBody
													 , map
													 , context
													 , messageInfo.getPartUse());				
				xmlWriterBody.endElement();
			}

			// Now the parts in the body.
			xmlWriterBody.startElement("http://schemas.xmlsoap.org/soap/envelope/"
																 , "Body");
			context.setMessagePartType(SOAPSerializationContext.BODY);

			// If we have operation style as opposed to a message style,
			// then we will first have to take care of the name of the request 
			// or response.
			if (messageInfo.getOperationStyle()) {
				// RPC (operation) style wraps the body parts in an element named by the message
				// QName, closed again after the parts.
				encodeMessageName(messageInfo, xmlWriterBody);
			}
			
			// Serialize the parts and their values by looping through
			// the parts and using the appropriate serializer for each 
			// serialization.
			encodeParameters(messageInfo
												 , messageInfo.getBodyParts()
												 , xmlWriterBody
												 , map
												 , context
												 , messageInfo.getPartUse());
			if (messageInfo.getOperationStyle()) {
				xmlWriterBody.endElement();
			}
			// Deferred serializations are finished in insertion order after all parts. map.size()
			// is read on every pass, so entries added by finishSerialization are processed too;
			// with 2 entries where the first adds a third, indices 0, 1 and 2 are all finished.
			if (map.size()>0) {
				int current = 0;
				SerializationInfo info;
				SOAPSerializer serializer;
				do {
					info = map.getInfoAt(current);
					serializer = context.findSerializer(info.getJavaType()
																		 , info.getXmlType()
																		 , info.getWsdlType()
																		 , false);
					serializer.finishSerialization(info.getObject()
																		 , xmlWriterBody
																		 , info.getSerializationContext()
																		 , info.getWsdlType());
					current++;
				} while(current < map.size());
			}
			
			// Ends Body; the body writer is then closed so its namespace declarations are complete
			// before the envelope copies them.
			xmlWriterBody.endElement();
			xmlWriterBody.close();
			
			// Opens Envelope with the body's namespace declarations; after the empty CDATA write,
			// flush pushes the envelope writer's output into soapStreamEnvelope so the raw body
			// bytes land after the Envelope start tag.
			encodeSOAPEnvelope(xmlWriterEnvelope, xmlWriterBody);
			xmlWriterEnvelope.writeCData(new String(""));

			xmlWriterEnvelope.flush();
			try {
				soapStreamEnvelope.write(soapStreamBody.toByteArray());
			} catch(IOException e) {
				e.printStackTrace();
			}
			// Envelope is ended only after the body bytes are copied, so it closes around them.
			xmlWriterEnvelope.endElement();
			xmlWriterEnvelope.close();
		}
		// Assigned even when returnIsVoid, in which case it is the empty stream from generalSetup.
		soapStream = soapStreamEnvelope;
		int numberOfMimeParts = messageInfo.getNumberOfMimeParts();
		// MIME_PARTS receives an Iterator after every serialize, an empty one when there are no
		// MIME parts.
		if (numberOfMimeParts > 0) {
			message.put(MessageKeys.MIME_PARTS, messageInfo.getMimeParts());
		} else {
			message.put(MessageKeys.MIME_PARTS, new LinkedList().iterator());
		}
	}
	
	
	/**
	 * Counts the parts encodeParameters would write: a request skips OUT parts and a response
	 * skips IN parts; request header parts IN, OUT, INOUT give 2.
	 */
	private int calculateNumberOfHeaderParts(Iterator headerParts) {
		int partsToSerialize = 0;
		while (headerParts.hasNext()) {
			PartInfoReader partInfo = (PartInfoReader) headerParts.next();
			if (! (  (messageInfo.isRequest() 
								&& partInfo.getParameterMode().equals(ParameterMode.OUT))
							|| (!messageInfo.isRequest() 
									&& partInfo.getParameterMode().equals(ParameterMode.IN))) ) {
				partsToSerialize++;
			} 
		}
		return partsToSerialize;
	}
	
	/**
	 * Only in debug: decodes the bytes with the platform default charset and logs them with the
	 * line breaks removed; a read error just ends the text early.
	 */
	protected void logSOAP(byte[] soap, boolean request) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			ByteArrayInputStream is = new ByteArrayInputStream(soap);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			try {
				String line= br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
			} catch (IOException e) {
			}
			if (request) {
				log.debug("SOAP Request:");
			} else {
				log.debug("SOAP Response:");
			}
			log.debug(sb.toString());
		}
	}

	/**
	 * Serialize the parameters, which constitute part of a part list.
	 * @param messageInfo 
	 * @param iter
	 * @param xmlWriter
	 * @param map 
	 * @param context
	 * @param isLiteral
	 */
	protected void encodeParameters(OperationInfo messageInfo
																	, Iterator iter
																	, XMLWriter xmlWriter
																	, DeferredSerializations map
																	, SOAPSerializationContext context
																	, boolean isLiteral){
												
		while (iter.hasNext()) {
			PartInfoReader partInfo = (PartInfoReader) iter.next();
			// Same direction filter as calculateNumberOfHeaderParts; the two must stay in step, or
			// the Header may be written empty or left out while parts are written.
			if (  ((messageInfo.isRequest() 
							&& partInfo.getParameterMode().equals(ParameterMode.OUT))
						 || (!messageInfo.isRequest() 
							&& partInfo.getParameterMode().equals(ParameterMode.IN))) )
			{
				continue;
			}
			
			if (log.isDebugEnabled() && partInfo.getValue() != null) {
				log.debug("Encoding parameter: " 
										+ partInfo.getXmlType() 
										+ " - "
										+ partInfo.getClassType().getName()
										+ " - "
										+ partInfo.getParameterMode()
										+ " - "
										+ partInfo.getName()
										+ " - "
										+ partInfo.getValue());
			}
			Object value = partInfo.getValue();
			Type javaType = partInfo.getJavaType();
			
			// The serializer is chosen from the part and the flag callers pass from getPartUse.
			SOAPSerializer serializer 
					= context.findSerializer(partInfo, isLiteral);
			
			QName partName;
			String partURI;
			// Document style uses the part name's namespace; RPC style writes parts with a null
			// URI, except under an ExceptionSerializer, which takes the namespace of the part's
			// XML type.
			if (! messageInfo.getOperationStyle()) {
				// Both bare and wrapped 
				partName = partInfo.getName();
				partURI = partName.getNamespaceURI();
			} else {
				// RPC style
				partName = partInfo.getName();
				partURI = partName.getNamespaceURI();
				if (serializer instanceof ExceptionSerializer) {
					partURI = SOAPSerializer.getURI(partInfo.getXmlType());
				} else {
					partURI = null;
				}
			}
			
			serializer.serialize(partName.getLocalPart()
													 , partURI
													 , value
													 , xmlWriter
													 , context
													 , javaType);
		}
	}
		
	/**
	 * Opens the RPC wrapper element and leaves it open; serialize ends it after the body parts.
	 */
	protected void encodeMessageName(OperationInfo messageInfo
																	 , XMLWriter xmlWriter) 
	{
		QName messageQName = messageInfo.getMessageQName();
		xmlWriter.startElement(messageQName.getNamespaceURI()
				 									 , messageQName.getLocalPart());
		// Part use false, the same flag callers pass as isLiteral, adds an encodingStyle attribute
		// in the envelope namespace pointing at SOAP encoding.
		if (! messageInfo.getPartUse()) {
			xmlWriter.writeAttribute("encodingStyle"
																, "http://schemas.xmlsoap.org/soap/envelope/"
																, "http://schemas.xmlsoap.org/soap/encoding/");
		}
	}
	
	/**
	 * Writes only the Envelope start tag and the body writer's namespace declarations, so the body
	 * writer must be closed first; the caller appends the body and ends the element.
	 */
	protected void encodeSOAPEnvelope(XMLWriter xmlWriter
																		, XMLWriter xmlWriterBody) {
		if (log.isDebugEnabled()) log.debug("encodeSOAPEnvelope");
		xmlWriter.startElement("http://schemas.xmlsoap.org/soap/envelope/"
													 , "Envelope");
		Iterator namespaceDeclarations = xmlWriterBody.getNameSpaceDeclarations();
		while (namespaceDeclarations.hasNext()) { 
			PrefixNamespaceURIPair element 
					= (PrefixNamespaceURIPair) namespaceDeclarations.next();
			xmlWriter.writeNamespaceDeclaration(element.getPrefix()
																					, element.getUri());
		}
	}
	
	public abstract Message handleMessage(Message message)
			throws Exception;
}
