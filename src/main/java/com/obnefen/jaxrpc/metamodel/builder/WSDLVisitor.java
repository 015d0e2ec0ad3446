/*
 * Marker type with no members, implemented by WSDL4JVisitor.
 */
package com.obnefen.jaxrpc.metamodel.builder;

public interface WSDLVisitor
{
}
