package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

/**
 * The array serializer matching SOAP/Literal array types.
 */
public class ArrayTypeLiteralSOAPSerializer extends ArrayTypeSOAPSerializer {
	
	/**
	 * Constructor.
	 * 
	 * @param objectType
	 * @param xmlType
	 */
	public ArrayTypeLiteralSOAPSerializer(Class objectType, QName xmlType) {
		super(objectType, xmlType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean isLiteral() {
		// Returning true makes the base class skip the wrapper element and writeType. Items then
		// appear as repeated elements named after the parameter.
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void writeType(XMLWriter w, QName arrayType, QName xmlType, int length){
	}

}
