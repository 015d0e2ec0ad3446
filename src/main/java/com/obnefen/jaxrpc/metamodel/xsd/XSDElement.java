/*
 * Element declaration node with a qualified name, a type name, occurrence bounds as ints and a
 * nillable flag; ELEMENT_TYPE lets it hold simple or complex type children.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDElement extends SchemaElementNode, NamedSchemaElement {

	public void setName(QName name);

	public QName getName();

	public void setMaxOccurs(int maxOccurs);

	public int getMaxOccurs();

	public void setMinOccurs(int minOccurs);

	public int getMinOccurs();

	public void setType(QName type);

	public QName getType();

	public void setNillable(boolean nillable);

	public boolean isNillable();

}
