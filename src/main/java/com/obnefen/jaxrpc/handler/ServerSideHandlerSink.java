/*
 * Runs the handler chain on the server side over an incoming SOAP request and the outgoing
 * response; the Message's "handlerType" entry chooses which. The request is parsed from
 * "requestInputStream", passed through handleRequest and replaced by a new in-memory stream, with
 * its context saved under "soapMessageContext". The response step takes that context and parses
 * the "soapResponse" bytes. It calls handleFault when an "operationException" entry is present and
 * handleResponse otherwise, then stores the rewritten bytes. Since it is built with a null port,
 * only handlers declared without a port name are chained.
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

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class ServerSideHandlerSink extends AbstractHandlerSink implements Sink {

	private static final String DEFAULT_MESSAGE_FACTORY = "com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl";

	public ServerSideHandlerSink(JAXRPCHandler[] jaxrpcHandlers) {
		super(jaxrpcHandlers, null);
	}

	public Message handleMessage(Message message) throws Exception{
		String handlerType = (String) message.get("handlerType");
		if(handlerType == null) {
			return message;
		}
		
		if ("request".equalsIgnoreCase(handlerType)) {
			message.remove("handlerType");
			
			InputStream is = (InputStream) message.get("requestInputStream");

			SOAPMessage soapMessage = null;
			javax.xml.soap.MessageFactory messageFactory = (javax.xml.soap.MessageFactory) Launcher.newEASClass(DEFAULT_MESSAGE_FACTORY);
			javax.xml.soap.MimeHeaders mh = new javax.xml.soap.MimeHeaders();
			mh.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");

			// A parse failure is printed with its stack trace and then rethrown, so the caller
			// still receives the SOAPException.
			try {
				soapMessage = messageFactory.createMessage(mh, is);
			} catch (SOAPException e1) {
				System.out
						.println("SOAPException while construction SAAJ representation of request");
				e1.printStackTrace();
				throw e1;
			}
			
			ObnefenSOAPMessageContext soapMessageContext = new ObnefenSOAPMessageContext();
			soapMessageContext.setMessage(soapMessage);
			// The boolean result is discarded; a handler returning false stops later handlers, but
			// the request is still rewritten and stored.
			handlerChain.handleRequest(soapMessageContext);

			// Convert message to inputstream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			soapMessage.writeTo(baos);
			byte[] data = baos.toByteArray();
			// Parsing consumed the original stream, so the rewritten bytes go into a new stream
			// for the next reader.
			ByteArrayInputStream bais = new ByteArrayInputStream(data);

			message.put("requestInputStream", bais);
			message.put("soapMessageContext", soapMessageContext);
		} else if ("response".equalsIgnoreCase(handlerType)) {
			message.remove("handlerType");
			
			ObnefenSOAPMessageContext soapMessageContext = (ObnefenSOAPMessageContext) message.get("soapMessageContext");
			// If no request step stored a context, an empty one is used so handlers still get a
			// context object.
			if(soapMessageContext == null) {
				soapMessageContext = new ObnefenSOAPMessageContext();
			}
			
			byte[] orgData = (byte[]) message.get("soapResponse");
			// A null or zero-length body counts as no response: the handlers are skipped and the
			// message is returned as is.
			if (orgData == null || orgData.length == 0) {
				// No response
				return message;
			}

			InputStream is = new ByteArrayInputStream(orgData);

			javax.xml.soap.MimeHeaders mh = new javax.xml.soap.MimeHeaders();
			mh.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");

			javax.xml.soap.MessageFactory messageFactory = (javax.xml.soap.MessageFactory) Launcher.newEASClass(DEFAULT_MESSAGE_FACTORY);

			SOAPMessage soapMessage = null;
			try {
				soapMessage = messageFactory.createMessage(mh, is);
			} catch (SOAPException e) {
				System.out
						.println("SOAPException while construction SAAJ representation of response");
				e.printStackTrace();
				throw e;
			}
			
			soapMessageContext.setMessage(soapMessage);
			
			// The route depends on the "operationException" entry rather than on a fault in the
			// parsed body.
			if(message.get("operationException") == null) {
				handlerChain.handleResponse(soapMessageContext);
			} else {
				handlerChain.handleFault(soapMessageContext);
			}

			// Convert message to byte[]
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Writing the SAAJ message out captures any edits the handlers made before the bytes
			// are stored.
			soapMessage.writeTo(baos);
			byte[] data = baos.toByteArray();
			
			message.put("soapResponse", data);
		}
		
		return message;
	}

}
