/*
 * Adds a string value to a named, XML-namespace-aware init parameter.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultJAXRPCHandlerInitParam.
 */
public interface JAXRPCHandlerInitParam extends XMLNamespaceAwareNamespace {
	void setValue(String value);
	String getValue();
}
