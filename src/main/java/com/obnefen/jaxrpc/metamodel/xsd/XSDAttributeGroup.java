/*
 * Named attribute-group node that can instead reference another group by qualified name.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDAttributeGroup extends SchemaElementNode,
		NamedSchemaElement {

	public void setRef(QName ref);

	public QName getRef();

}
