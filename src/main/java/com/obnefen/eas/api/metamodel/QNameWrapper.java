package com.obnefen.eas.api.metamodel;

import javax.xml.namespace.QName;

/**
 * An XML qualified name held as a model element, so that it can be dumped and rebuilt as bean properties.
 */
public interface QNameWrapper extends ModelElement {
	void setNamespaceURI(String namespaceURI);
	String getNamespaceURI();
	void setLocalPart(String localPart);
	String getLocalPart();
	void setPrefix(String prefix);
	String getPrefix();

	/**
	 * Takes over the three parts of qname; null clears them.
	 */
	void putQName(QName qname);
	QName asQName();
}
