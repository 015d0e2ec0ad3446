/*
 * Starts deserialization of a SOAP array. It gives the ArrayHandler passed as additionalInfo an
 * initial array of the helper's element class, with length 5. It then pushes that handler, so the
 * parse events that follow reach it.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.deserialization.handlers.ArrayHandler;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

public class ArrayTypeSOAPDeserializer extends SOAPDeserializer {

	public ArrayTypeSOAPDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	public void beginDeserialization(SOAPDeserializationContext context,
			Object additionalInfo) {
		
        ArrayHandler arrayHandler = (ArrayHandler) additionalInfo;        
        ArrayDeserializationContextHelper helper = arrayHandler.getArrayHelper();
        
        Class javaType = helper.getArrayElementClass();
        
		Object obj = Array.newInstance(javaType, 5); // element count is not known at this point
		arrayHandler.setDeserializedValue(obj);
		context.pushSOAPHandler(arrayHandler);
	}

	public boolean isPrimitiveType() {
		return false;
	}
}
