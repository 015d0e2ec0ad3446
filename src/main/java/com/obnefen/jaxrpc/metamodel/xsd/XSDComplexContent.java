/*
 * Complex-content node with a flag for mixed content.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDComplexContent extends SchemaElementNode {

	public void setMixed(boolean mixed);

	public boolean isMixed();

}
