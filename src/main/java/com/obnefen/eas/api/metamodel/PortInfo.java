/*
 * Holds a service endpoint interface name, a WSDL port as a QNameWrapper, and stub properties
 * added one at a time.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortInfo.
 */
public interface PortInfo extends XMLNamespaceAwareNamespace {
	void setServiceEndpointInterface(String serviceEndpointInterface);
	String getServiceEndpointInterface();
	void setWSDLPort(QNameWrapper wsdlPort);
	QNameWrapper getWSDLPort();
	void addStubProperty(StubProperty stubProperty);
	StubProperty[] getStubProperties();
}
