/*
 * Runs the handler chain on the client side over outgoing SOAP requests and incoming responses;
 * the Message's "handlerType" entry chooses which. A request is parsed from the "soapRequest"
 * bytes, passed through handleRequest and written back under the same key, with its context saved
 * under "soapMessageContext". A response reuses that context, is parsed from
 * "responseInputStream", goes to handleFault or handleResponse, and is replaced by a new stream.
 * For handlers to see the same context across both steps, the request step must run first on the
 * same Message.
 */
package com.obnefen.jaxrpc.handler;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.launcher.Launcher;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.handler.soap.ObnefenSOAPMessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.soap.SOAPMessage;

public class ClientSideHandlerSink extends AbstractHandlerSink implements Sink {
	/**
	 * Class name handed to Launcher.newEASClass on every call; the fixed UTF-8 text/xml content
	 * type matches SOAP 1.1.
	 */
	private static final String DEFAULT_MESSAGE_FACTORY = "com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl";

	public ClientSideHandlerSink(JAXRPCHandler[] jaxrpcHandlers, String portName) {
		super(jaxrpcHandlers, portName);
	}
	
	public Message handleMessage(Message message) throws Exception {
		String handlerType = (String) message.get("handlerType");
		// A message without a handler type passes through unchanged; an unknown value also falls
		// through to the final return.
		if(handlerType == null) {
			return message;
		}
		
		if ("request".equalsIgnoreCase(handlerType)) {
			// Removing the marker means a second pass over this Message returns it untouched
			// instead of running the handlers again.
			message.remove("handlerType");
			
			byte[] orgData = (byte[])message.get("soapRequest");
			
			InputStream is = new ByteArrayInputStream(orgData);

			SOAPMessage soapMessage = null;
			
			javax.xml.soap.MessageFactory messageFactory = (javax.xml.soap.MessageFactory)Launcher.newEASClass(DEFAULT_MESSAGE_FACTORY);
			
			javax.xml.soap.MimeHeaders mh = new javax.xml.soap.MimeHeaders();
			mh.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			soapMessage = messageFactory.createMessage(mh, is);
			
			ObnefenSOAPMessageContext soapMessageContext = new ObnefenSOAPMessageContext();
			soapMessageContext.setMessage(soapMessage);
			
			// The boolean result is ignored: a handler returning false stops later handlers, but
			// the request is still reserialized and stored.
			handlerChain.handleRequest(soapMessageContext);
						
			// Convert Message to Byte[]
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Handlers may edit the SAAJ message in place, so writing it out captures their
			// changes.
			soapMessage.writeTo(baos);
			byte[] data = baos.toByteArray();
			message.put("soapRequest", data);
			message.put("soapMessageContext", soapMessageContext);
		} else if ("response".equalsIgnoreCase(handlerType)) {
			message.remove("handlerType");
			
			ObnefenSOAPMessageContext soapMessageContext = (ObnefenSOAPMessageContext)message.get("soapMessageContext");
			if(soapMessageContext == null) {
				soapMessageContext = new ObnefenSOAPMessageContext();
			}
			
			InputStream is = (InputStream)message.get("responseInputStream");
			
			SOAPMessage soapMessage = null;
						
			javax.xml.soap.MessageFactory messageFactory = (javax.xml.soap.MessageFactory)Launcher.newEASClass(DEFAULT_MESSAGE_FACTORY);
			
			javax.xml.soap.MimeHeaders mh = new javax.xml.soap.MimeHeaders();
			mh.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
			soapMessage = messageFactory.createMessage(mh, is);
			
			soapMessageContext.setMessage(soapMessage);
			
			// The parsed body decides the route: a SOAP fault sends handlers through handleFault,
			// otherwise through handleResponse, both in reverse order.
			if (soapMessage.getSOAPPart().getEnvelope().getBody().hasFault()) {
				handlerChain.handleFault(soapMessageContext);
			} else {
				handlerChain.handleResponse(soapMessageContext);
			}
			
			//Convert message to inputstream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			soapMessage.writeTo(baos);
			byte[] data = baos.toByteArray();
			
			// Parsing consumed the original stream, so a new in-memory stream replaces it for
			// whoever reads the response next.
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			message.put("responseInputStream", bais);
		}

		return message;

	}
}
