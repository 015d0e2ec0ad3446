package com.obnefen.jaxrpc.encoding.serialization;

import javax.xml.namespace.QName;

/**
 * The class responsible for serializing exceptions using SOAP/Literal encoding.
 */
public class ExceptionLiteralSerializer extends ExceptionSerializer {

	/**
	 * Constructor.
	 * 
	 * @param javaType
	 * @param xmlType
	 */
	public ExceptionLiteralSerializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected SOAPSerializer getBaseSerializer(Class objectClass, QName type) {
		// A new literal JavaBean serializer is made for every call. The type is null when the
		// exception class is unregistered.
		SOAPSerializer baseSerializer =
			new JavaBeanLiteralSOAPSerializer(objectClass, type);
			return baseSerializer;
	}

}
