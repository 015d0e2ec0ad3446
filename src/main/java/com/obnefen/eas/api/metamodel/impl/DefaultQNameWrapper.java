/*
 * Keeps a qualified XML name as three string properties so the model can be filled bean-style;
 * putQName and asQName convert from and to javax.xml.namespace.QName.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;

import javax.xml.namespace.QName;

/**
 * Default QNameWrapper: keeps the parts of the name as bean properties.
 */
public class DefaultQNameWrapper extends AbstractModelElement implements QNameWrapper {
	protected String namespaceURI;
	protected String localPart;
	protected String prefix;

	public void setNamespaceURI(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public void setLocalPart(String localPart) {
		this.localPart = localPart;
	}

	public String getLocalPart() {
		return localPart;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * A null QName clears all three parts instead of throwing.
	 */
	public void putQName(QName qname) {
		namespaceURI = qname == null ? null : qname.getNamespaceURI();
		localPart = qname == null ? null : qname.getLocalPart();
		prefix = qname == null ? null : qname.getPrefix();
	}

	/**
	 * Returns null while no local part is set.
	 */
	public QName asQName() {
		if (localPart == null) {
			return null;
		}
		// QName rejects a null prefix, so a missing prefix becomes "", and QName itself takes a
		// null namespace URI as "". Example: "urn:a", "Order" and null give QName("urn:a",
		// "Order", "").
		return new QName(namespaceURI, localPart, prefix == null ? "" : prefix);
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
