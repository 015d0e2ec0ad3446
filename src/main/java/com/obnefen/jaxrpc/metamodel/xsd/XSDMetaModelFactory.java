/*
 * Factory for every node type of the schema model, so builders obtain instances without naming
 * implementation classes. Only createXSDSchema takes arguments, the target namespace and its
 * prefix; every other node is created empty and filled through its setters. It also creates
 * namespace definitions, which a schema registers with addNamespaceDefinition.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;

public interface XSDMetaModelFactory {

	public XSDAttribute createXSDAttribute();

	public XSDAttributeGroup createXSDAttributeGroup();

	public XSDComplexContent createXSDComplexContent();

	public XSDSimpleContent createXSDSimpleContent();

	public XSDComplexType createXSDComplexType();

	public XSDSimpleType createXSDSimpleType();

	public XSDElement createXSDElement();

	public XSDImport createXSDImport();

	public XSDInclude createXSDInclude();

	public XSDRestriction createXSDRestriction();

	public XSDSchema createXSDSchema(String targetNamespace, String targetPrefix);

	public XSDSequence createXSDSequence();

	public XSDAll createXSDAll();

	public XSDEnumeration createXSDEnumeration();

	public XSDExtension createXSDExtension();

	public NamespaceDefinition createNamespaceDefinition();

	public XSDPattern createXSDPattern();

	public XSDList createXSDList();
}
