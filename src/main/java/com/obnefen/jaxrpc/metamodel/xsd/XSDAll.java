/*
 * Schema node for an all group, carrying its occurrence bounds as ints.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDAll extends SchemaElementNode {

	public void setMaxOccurs(int maxOccurs);

	public int getMaxOccurs();

	public void setMinOccurs(int minOccurs);

	public int getMinOccurs();

}
