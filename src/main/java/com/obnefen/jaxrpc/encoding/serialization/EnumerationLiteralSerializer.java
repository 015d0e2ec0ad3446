/*
 * This is the SOAP/Literal enumeration serializer. It reports literal mode, and its writeType
 * writes nothing, so the element holds only the value text.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

public class EnumerationLiteralSerializer extends EnumerationSerializer {
	public EnumerationLiteralSerializer(Class classType, QName xmlType) {
		super(classType, xmlType);
	}
	protected boolean isLiteral() {
		return true;
	}
	protected void writeType(
		XMLWriter w,
		Class clazz,
		SOAPSerializationContext serializationContext) {}
}
