/*
 * Restriction node recording the qualified name of its base type.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import javax.xml.namespace.QName;

public interface XSDRestriction extends SchemaElementNode {

	public void setBase(QName base);

	public QName getBase();

}
