/*
 * Collects element names, added one at a time and returned as an array.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultConstructorParameterOrder.
 */
public interface ConstructorParameterOrder extends XMLNamespaceAwareNamespace {
	void addElementName(String elementName);
	String[] getElementNames();
}
