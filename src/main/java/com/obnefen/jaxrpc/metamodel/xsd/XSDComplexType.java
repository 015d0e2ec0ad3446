/*
 * Named complex-type node that redeclares the name accessors of NamedSchemaElement.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDComplexType extends SchemaElementNode, NamedSchemaElement {

	public void setName(QName name);

	public QName getName();

}
