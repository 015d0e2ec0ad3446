/*
 * Describes a web service port component: a display name and icons, the service endpoint interface
 * class, a WSDL port held as a QNameWrapper, a list of JAX-RPC handlers, and a reference to its
 * implementation bean.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortComponent.
 */
public interface PortComponent extends XMLNamespaceAwareNamespace {
	void setDisplayName(String displayName);
	String getDisplayName();
	void setLargeIcon(String icon);
	String getLargeIcon();
	void setSmallIcon(String icon);
	String getSmallIcon();
	void setServiceEndpointInterface(Class clazz);
	Class getServiceEndpointInterface();
	void setWSDLPort(QNameWrapper wsdlPort);
	QNameWrapper getWSDLPort();
	/**
	 * Handlers can be added one at a time or set as a whole array.
	 */
	void addJAXRPCHandler(JAXRPCHandler jaxrpcHandler);
	void setJAXRPCHandlers(JAXRPCHandler[] jaxrpcHandlers);
	JAXRPCHandler[] getJAXRPCHandlers();
	void setServiceImplBeanRef(J2EEComponentReference j2eeComponentReference);
	J2EEComponentReference getServiceImplBeanRef();
}
