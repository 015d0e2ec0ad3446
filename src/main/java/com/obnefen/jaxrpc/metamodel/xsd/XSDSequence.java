/*
 * Sequence group node carrying its minimum and maximum occurrence counts.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDSequence extends SchemaElementNode {

	public void setMaxOccurs(int maxOccurs);

	public int getMaxOccurs();

	public void setMinOccurs(int minOccurs);

	public int getMinOccurs();

}
