/*
 * Root schema node with a target namespace, namespace definitions found by prefix or URI, and
 * lookups of named elements and types by qualified name. Form defaults are booleans, and QUALIFIED
 * and UNQUALIFIED are implicitly static constants naming true and false. DefaultTypes routes a
 * lookup here only when the name's namespace equals this target namespace.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;

import java.util.Map;

import javax.xml.namespace.QName;

public interface XSDSchema extends SchemaElementNode {

	public boolean QUALIFIED = true;

	public boolean UNQUALIFIED = false;

	public void setTargetNamespace(String targetNamespace);

	public String getTargetNamespace();

	public NamedSchemaElement getSchemaElement(QName name);
	
	public XSDElement getXSDElement(QName name);

	public SchemaElement getSimpleAndComplexType(QName name);

	public void addNamespaceDefinition(NamespaceDefinition namespace);

	public NamespaceDefinition findNamespaceDefinitionByPrefix(String prefix);

	public NamespaceDefinition findNamespaceDefinitionByURI(String uri);

	public boolean getAttributeFormDefault();

	public boolean getElementFormDefault();
	
	public Map getNamespaceDefinitions();
}
