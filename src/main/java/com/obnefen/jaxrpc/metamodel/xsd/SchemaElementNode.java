/*
 * Schema item that can contain child items, with lookups of children by the integer codes defined
 * in SchemaElementType.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import com.obnefen.jaxrpc.metamodel.Namespace;

public interface SchemaElementNode extends SchemaElement, Namespace {

	public void addSchemaElement(SchemaElement schemaElement);

	public SchemaElement[] getSchemaElements();

	public SchemaElement getSchemaElement(int schemaElementType);

	public SchemaElement[] getSchemaElements(int schemaElementType);

}
