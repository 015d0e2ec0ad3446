/*
 * Pairs a port name with a Java port name string.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortMapping.
 */
public interface PortMapping extends XMLNamespaceAwareNamespace {
	void setPortName(String portName);
	String getPortName();
	void setJavaPortName(String javaPortName);
	String getJavaPortName();
}
