/*
 * Server-side step that turns the operation result or a thrown exception into a SOAP response. An
 * exception selects an ExceptionOperationInfo, built from the operation's declared fault whose
 * Java class equals the exception's class when one exists; otherwise the return value info from
 * MESSAGE_INFO is used and returnIsVoid follows responseAvailable. Both paths then serialize and
 * store the bytes under SOAP_RESPONSE.
 */
package com.obnefen.jaxrpc.formatters;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.encoding.ExceptionOperationInfo;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.ServerOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.MessageKeys;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.metamodel.datalayer.FaultInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;

public class Java2SOAPResponseFormatter 
	extends AbstractJava2SOAPFormatter implements Sink {

	private final static org.apache.log4j.Category log = 
			org.apache.log4j.Category.getInstance(Java2SOAPResponseFormatter.class);

	public Message handleMessage(Message message){

		definition 
				= (WSDLDefinition) message.get(MessageKeys.WSDL_META_MODEL);
		messageInfo 
				= (OperationInfo) message.get(MessageKeys.MESSAGE_INFO);
		
		messageInfo 
				= (OperationInfo) message.get(MessageKeys.MESSAGE_INFO);
		
		typeMappingRegistry = definition.getTypeMappingRegistry();
		typeRepository = definition.getTypeRepository();
		
		this.message = message;
		
		// A stored exception takes precedence over any return value.
		Exception exception 
				= (Exception) message.get(MessageKeys.OPERATION_EXCEPTION);
		if (exception != null) {
			if (! (exception instanceof SOAPFaultException)) {
		    returnIsVoid = false;
				
				Iterator faults = ((ServerOperationInfo) messageInfo).getFaults();
				
				boolean operationPartUse = messageInfo.getPartUse();
				
				// Cleared so that, after the loop, null means no declared fault matched.
				messageInfo = null;
				
				while (faults.hasNext()) {
					FaultInfo currentFaultInfo = (FaultInfo) faults.next();
					
					Type faultType = currentFaultInfo.getFaultType();
					// Matching needs the exact class; a subclass of a declared fault type does not
					// match.
					if (faultType.getClassType().equals(exception.getClass())) {
						
						QName faultTypeQName = faultType.getXmlType();
						
						// The fault's XML type is wrapped as a qualified JAXRPCQName so
						// isQualified is available for the message QName.
						if (! (faultTypeQName instanceof JAXRPCQName)) {
							faultTypeQName = new JAXRPCQName(faultTypeQName, true);
						}
						
						String localPart;		

						// The element name comes from the fault message QName when present, else
						// from the fault type's local part; the namespace is the fault type's in
						// both cases.
						if (currentFaultInfo.getFaultMessageQName() != null) {
							localPart =  currentFaultInfo.getFaultMessageQName().getLocalPart();
						} else {
							localPart = faultTypeQName.getLocalPart();
						}
						
						JAXRPCQName messageQName = new JAXRPCQName(	faultTypeQName.getNamespaceURI()
																							 , localPart
																							 , ((JAXRPCQName) faultTypeQName).isQualified());

						messageInfo 
								= new ExceptionOperationInfo(	currentFaultInfo
																					, exception
																					, messageQName
																					, operationPartUse);
						// fault found
						break;
					}
				}
				// no fault found
				if (messageInfo == null) {
					messageInfo = new ExceptionOperationInfo(exception);
				}				
			} else {
				// A SOAPFaultException takes this path, and returnIsVoid keeps whatever value it
				// already has.
				messageInfo = new ExceptionOperationInfo(exception);
			}
		} else {
			Object rValue = ((ServerResponseOperationInfo) messageInfo).getReturnValue();
			Class rJavaType = ((ServerResponseOperationInfo) messageInfo).getReturnTypeClass();
			
			// returnIsVoid true makes serialize write nothing, leaving SOAP_RESPONSE an empty byte
			// array.
			if (((ServerResponseOperationInfo) messageInfo).responseAvailable()) {
				returnIsVoid = false;
			} else {
				returnIsVoid = true;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("returnJavaType: " + rJavaType.getName());
			}
			
			// Remove a possible NullValue wrapper.
			if (rValue instanceof NullValue) {
				rValue = null;
			}
		}

		generalSetup();
		
		serialize();

		byte[] soapResponse = soapStream.toByteArray();
		message.put(MessageKeys.SOAP_RESPONSE, soapResponse);
		if (log.isDebugEnabled()) logSOAP(soapResponse, false);
		
		return message;
		}
}
