/*
 * Attribute node with a qualified name, an optional reference to another attribute by qualified
 * name, a declared type, a use string, and an array flag with an array element type.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDAttribute extends SchemaElementNode, NamedSchemaElement {

	public void setRef(QName ref);

	public QName getRef();

	public void setArray(boolean array);

	public boolean isArray();

	public void setArrayType(QName arrayType);

	public QName getArrayType();

	public void setType(QName type);

	public QName getType();

	public void setUse(String use);

	public String getUse();

}
