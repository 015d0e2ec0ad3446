/*
 * Maps a service endpoint interface name to a WSDL binding and a port type, each a QNameWrapper,
 * and collects method mappings added one at a time.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServiceEndpointInterfaceMapping.
 */
public interface ServiceEndpointInterfaceMapping extends XMLNamespaceAwareNamespace {
	String getServiceEndpointInterface();
	QNameWrapper getWsdlBinding();
	QNameWrapper getWsdlPortType();
	void setServiceEndpointInterface(String serviceEndpointInterface);
	void setWsdlBinding(QNameWrapper wsdlBinding);
	void setWsdlPortType(QNameWrapper wsdlPortType);
	void addServiceEndpointMethodMapping(ServiceEndpointMethodMapping serviceEndpointMethodMapping);
	/**
	 * Method mappings have no setter or remover here.
	 */
	ServiceEndpointMethodMapping[] getServiceEndpointMethodMappings();
}
