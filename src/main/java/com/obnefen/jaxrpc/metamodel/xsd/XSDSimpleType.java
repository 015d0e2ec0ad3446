/*
 * Named simple-type node; SIMPLETYPE_TYPE permits restriction or list children.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDSimpleType extends SchemaElementNode, NamedSchemaElement {

	public void setName(QName name);

	public QName getName();

}
