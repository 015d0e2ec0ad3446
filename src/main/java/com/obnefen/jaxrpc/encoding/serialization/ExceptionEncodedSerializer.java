package com.obnefen.jaxrpc.encoding.serialization;

import javax.xml.namespace.QName;

/**
 * The serializer for exceptions using SOAP/Encoded encoding.
 */
public class ExceptionEncodedSerializer extends ExceptionSerializer {

	/**
	 * @param javaType
	 * @param xmlType
	 */
	public ExceptionEncodedSerializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected SOAPSerializer getBaseSerializer(Class objectClass, QName type) {
		// A new encoded JavaBean serializer is made for every call. The type is null when the
		// exception class is unregistered.
		SOAPSerializer baseSerializer =
			new JavaBeanEncodedSOAPSerializer(objectClass, type);
			return baseSerializer;
	}

}
