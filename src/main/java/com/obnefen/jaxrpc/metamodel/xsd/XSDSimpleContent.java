/*
 * Simple-content node that adds no members; SIMPLECONTENT_TYPE permits only extension children.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDSimpleContent extends SchemaElementNode {
	
}
