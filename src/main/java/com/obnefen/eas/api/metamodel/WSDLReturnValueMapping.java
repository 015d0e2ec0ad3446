/*
 * Declares a namespace-aware mapping that ties a method's return value, held as a string, to one
 * named part of a WSDL message.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWSDLReturnValueMapping.
 */
public interface WSDLReturnValueMapping extends XMLNamespaceAwareNamespace {
	void setMethodReturnValue(String methodReturnValue);
	String getMethodReturnValue();
	void setWSDLMessage(QNameWrapper wsdlMessage);
	QNameWrapper getWSDLMessage();
	void setWSDLMessagePartName(String wsdlMessagePartName);
	String getWSDLMessagePartName();
}
