/*
 * Declares a client-side web service reference: the service interface and its implementation class
 * name, the service QName, an optional WSDL override, port component references, JAX-RPC handlers
 * and PortInfo entries per endpoint interface.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWebServiceReference.
 */
public interface WebServiceReference extends WebServiceInfo {
	void setServiceInterface(String serviceInterface);
	String getServiceInterface();
	void setServiceQName(QNameWrapper serviceQName);
	QNameWrapper getServiceQName();
	void addPortComponentReference(PortComponentReference portComponentReference);
	PortComponentReference[] getPortComponentReferences();
	void addJAXRPCHandler(JAXRPCHandler jaxrpcHandler);
	JAXRPCHandler[] getJAXRPCHandlers();
	void setJAXRPCHandlers(JAXRPCHandler[] jaxrpcHandlers);
	String getServiceInterfaceImpl();
	void setServiceInterfaceImpl(String serviceInterfaceImpl);
	String getWsdlOverride();
	void setWsdlOverride(String wsdlOverride);
	void addPortInfo(PortInfo portInfo);
	/**
	 * Looks up one PortInfo by the service endpoint interface name it was added for; getPortInfo
	 * returns them all.
	 */
	PortInfo findPortInfo(String serviceEndpointInterface);
	PortInfo[] getPortInfo();
	Object getServiceReferenceValue();
}
