/*
 * Describes a JAX-RPC handler: a display name, a handler class and a port name, plus three lists
 * that grow through add methods and are read back as arrays: SOAP headers as QNameWrappers, SOAP
 * roles and init params.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultJAXRPCHandler.
 */
public interface JAXRPCHandler extends XMLNamespaceAwareNamespace {
	void setDisplayName(String displayName);
	String getDisplayName();
	void setHandlerClass(Class clazz);
	Class getHandlerClass();
	void addSOAPHeader(QNameWrapper soapHeaderWrapper);
	QNameWrapper[] getSOAPHeaders();
	void addSOAPRole(SOAPRole soapRole);
	SOAPRole[] getSOAPRoles();
	void addJAXRPCHandlerInitParam(JAXRPCHandlerInitParam jaxrpcHandlerInitParam);
	JAXRPCHandlerInitParam[] getJAXRPCHandlerInitParams();
	String getPortName();
	void setPortName(String portName);
}
