/*
 * List-type node recording the qualified name of its item type.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDList extends SchemaElementNode {

	public void setItemType(QName itemType);

	public QName getItemType();

}
