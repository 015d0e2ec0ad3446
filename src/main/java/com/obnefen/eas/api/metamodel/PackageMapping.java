/*
 * Pairs a Java package type string with an XML namespace URI.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPackageMapping.
 */
public interface PackageMapping extends XMLNamespaceAwareNamespace {
	void setPackageType(String packageType);
	String getPackageType();
	void setNamespaceURI(String namespaceURI);
	String getNamespaceURI();
}
