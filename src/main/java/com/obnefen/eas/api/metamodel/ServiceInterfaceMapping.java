/*
 * Maps a service interface name to a WSDL service name held as a QNameWrapper, and collects port
 * mappings added one at a time.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServiceInterfaceMapping.
 */
public interface ServiceInterfaceMapping extends XMLNamespaceAwareNamespace {
	String getServiceInterface();
	QNameWrapper getWSDLServiceName();
	void setServiceInterface(String serviceInterface);
	void setWSDLServiceName(QNameWrapper wsdlServiceName);
	void addPortMapping(PortMapping mapping);
	PortMapping[] getPortMappings();
}
