/*
 * Declares a namespace-aware mapping from one part of a WSDL message, named by a QNameWrapper and
 * a part name, to a parameter mode and a SOAP-header flag.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWSDLMessageMapping.
 */
public interface WSDLMessageMapping extends XMLNamespaceAwareNamespace {
	void setWSDLMessage(QNameWrapper wsdlMessage);
	QNameWrapper getWSDLMessage();
	void setWSDLMessagePartName(String wsdlMessagePartName);
	String getWSDLMessagePartName();
	void setParameterMode(String parameterMode);
	String getParameterMode();
	void setSOAPHeader(boolean soapHeader);
	boolean isSOAPHeader();
}
