/*
 * String names of the entries that the formatters and other stages store in and read from a
 * Message; what is kept under each key is fixed only by the code using it.
 */
package com.obnefen.jaxrpc.engine;

public class MessageKeys {
	
	public final static String EXCEPTION_OCCURRED= "exceptionOccurred";

	/**
	 * The request formatter reads a WSCall here whose service must be an ObnefenWSService.
	 */
	public final static String CALL= "call";

	/**
	 * Holds the serialized request envelope as a byte array.
	 */
	public final static String SOAP_REQUEST= "soapRequest";

	/**
	 * Java-to-SOAP serialization always stores an Iterator here, an empty one when the operation
	 * has no MIME parts.
	 */
	public final static String MIME_PARTS= "mimeparts";

	public final static String CONTENT_TYPE= "Content-Type";

	public final static String REQUEST_INPUT_STREAM= 
	    "requestInputStream";
	
	public final static String SOAP_MESSAGE_CONTEXT= 
	    "soapMessageContext";
	
	public final static String RESPONSE_INPUT_STREAM= "responseInputStream";
	
	public final static String OPERATION_EXCEPTION= 
	    "operationException";

	public final static String HANDLER_TYPE= "handlerType";
	
	public final static String MESSAGE_INFO= "messageInfo";
	
	public final static String WSDL_META_MODEL= "wsdlMetaModel";
	
	public final static String PORT_COMPONENT= "portComponent";

	public final static String DATA_LAYER_FACTORY= 
	    "dataLayerFactory";

	public final static String WEB_APP_META_MODEL= "webAppMetaModel";
	
	public final static String SERVLET_ENDPOINT_CONTEXT= 
	    "servletEndpointContext";
	
	public final static String HTTP_SERVLET_RESPONSE= 
	    "HTTPServletResponse";

	public final static String SOAP_ACTION= "soapAction";
	
	/**
	 * Holds the serialized response envelope as a byte array.
	 */
	public final static String SOAP_RESPONSE= "soapResponse";
	
	public final static String TYPE_REPOS= "typeRepos";
	
	public final static String REQUEST_OPERATION_INFO= "requestOperationInfo";
	
	public final static String TYPE_MAPPING_REGISTRY= "typeMappingRegistry";
	
	public final static String RETURN_VALUE= "returnValue";
}
