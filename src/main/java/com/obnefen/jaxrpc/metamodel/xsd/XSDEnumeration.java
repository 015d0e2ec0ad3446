/*
 * Value holder that overwriteValue can replace, with accessors for the first value and whether it
 * was replaced.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDEnumeration extends SchemaElementNode {

	public void setValue(String value);

	public String getValue();

	public String getOriginalValue();

	public void overwriteValue(String newValue);

	public boolean isValueOverwritten();

}
