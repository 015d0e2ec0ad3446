/*
 * Declares one XML namespace declaration, a URI bound to a prefix.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultXMLNamespace.
 */
public interface XMLNamespace extends ModelElement {
	void setURI(String namespaceURI);
	String getURI();
	void setPrefix(String prefix);
	String getPrefix();
}
