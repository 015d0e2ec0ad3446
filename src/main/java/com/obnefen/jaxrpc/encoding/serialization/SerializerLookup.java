/*
 * Declares serializer lookup either by a message part's description or by an explicit Java type,
 * XML type, Type description and literal flag.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.PartInfo;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public interface SerializerLookup
{
	SOAPSerializer findSerializer( PartInfo info, boolean isLiteral );

	SOAPSerializer findSerializer( Class javaType, QName xmlType, Type typeInfo, boolean isLiteral );
}
