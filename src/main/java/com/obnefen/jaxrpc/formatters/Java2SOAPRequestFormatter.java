/*
 * Client-side step that builds the request OperationInfo from the WSCall under CALL, stores it
 * with the type repository and mapping registry in the message, serializes the request and stores
 * the bytes under SOAP_REQUEST.
 */
package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.client.ObnefenWSService;
import com.obnefen.jaxrpc.client.WSCall;
import com.obnefen.jaxrpc.client.WSService;
import com.obnefen.jaxrpc.encoding.ClientRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.typemapping.SOAPTypeMappingRegistry;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.MessageKeys;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.maps.TypeRepository;

public class Java2SOAPRequestFormatter 
	extends AbstractJava2SOAPFormatter implements Sink {
	
	private final static org.apache.log4j.Category log = 
		org.apache.log4j.Category.getInstance(Java2SOAPRequestFormatter.class);
	
	/**
	 * Requires a WSCall under CALL whose service is a ObnefenWSService.
	 */
	public Message handleMessage(Message message) {

		WSCall call = (WSCall) message.get(MessageKeys.CALL);
		
		WSService wsService = call.getWSService();
		
		// Any other WSService type fails this cast.
		definition =  ((ObnefenWSService) wsService).getMetaModel();
				
		messageInfo = new ClientRequestOperationInfo(call, definition);
		message.put(MessageKeys.REQUEST_OPERATION_INFO, messageInfo);
		this.message = message;
		
		if (log.isDebugEnabled()) {
			log.debug(messageInfo.toString());
		}
		
		// Without a WSDL meta model, a new empty TypeRepository and a SOAPTypeMappingRegistry over
		// it are used.
		if (definition != null) {
			typeRepository = definition.getTypeRepository();
			typeMappingRegistry = definition.getTypeMappingRegistry();
		} else {
			typeRepository = new TypeRepository();
			typeMappingRegistry 
					= new SOAPTypeMappingRegistry(typeRepository);
		}
		message.put(MessageKeys.TYPE_REPOS, typeRepository);
		message.put(MessageKeys.TYPE_MAPPING_REGISTRY, typeMappingRegistry);
		
		if (log.isDebugEnabled()) {
			log.debug("encoding operation: " 
								+ messageInfo.getOperationQName());
		}

		// The fields above must be set before generalSetup, which builds the serialization context
		// from them; returnIsVoid is never set here, so the request is always written.
		generalSetup();
		serialize();
		byte[] soapRequest = soapStream.toByteArray();
		message.put(MessageKeys.SOAP_REQUEST, soapRequest);
		if (log.isDebugEnabled()) logSOAP(soapRequest, true);

		return message;
	} 
}
