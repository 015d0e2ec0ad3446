/*
 * Contract for schema items that carry a qualified name and an associated Java type.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public interface NamedSchemaElement {

	public void setName(QName name);

	public QName getName();

	public void setJavaType(Type javaType);

	public Type getJavaType();

}
