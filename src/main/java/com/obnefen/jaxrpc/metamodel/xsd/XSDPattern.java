/*
 * Pattern node holding its value as a string.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDPattern extends SchemaElementNode {

	public void setValue(String value);

	public String getValue();

}
