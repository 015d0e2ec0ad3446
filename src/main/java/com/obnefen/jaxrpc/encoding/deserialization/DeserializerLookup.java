/*
 * Finds the deserializer for an XML type, for literal or encoded use.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import javax.xml.namespace.QName;

public interface DeserializerLookup {

	public SOAPDeserializer findDeserializer(QName xmlType, boolean isLiteral); 
}
