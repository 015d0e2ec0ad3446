/*
 * Declares a Namespace that collects XML namespace declarations and resolves prefixes to URIs and
 * URIs to prefixes.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractXMLNamespaceAwareNamespace.
 */
public interface XMLNamespaceAwareNamespace extends Namespace {
	void addNamespaceDeclaration(XMLNamespace ns);
	String findNamespaceURIFromPrefix(String prefix);
	String findPrefixFromNamespaceURI(String URI);
}
