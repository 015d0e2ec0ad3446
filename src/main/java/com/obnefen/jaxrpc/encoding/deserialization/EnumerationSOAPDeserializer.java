/*
 * Starts deserialization of an enumeration class by finding the simple type behind it. The return
 * type of its declared getValue method is mapped to an XML type. That type's deserializer is then
 * started so that it writes into the handler's enumValue property. Finally, the handler gets the
 * enumeration class and the context.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.deserialization.handlers.EnumerationHandler;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class EnumerationSOAPDeserializer extends SOAPDeserializer {

	public EnumerationSOAPDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	private final static Category log = Category.getInstance(EnumerationHandler.class);
	 
	public void beginDeserialization(SOAPDeserializationContext context, Object additionalInfo) {
		EnumerationHandler handler = (EnumerationHandler) additionalInfo;
		
		QName enumType = null;
		Method[] methods = super.javaType.getDeclaredMethods();
		
		for(int i = 0; i < methods.length; i++) {
			Method current = methods[i];
			// The first declared method named getValue is used; getDeclaredMethods returns methods
			// in no particular order.
			if(current.getName().equals("getValue")) {
				Class baseClass = current.getReturnType();
				enumType = context.getTypeRepository().getXmlTypeFromJavaClass(baseClass);
				break;
			}
		}
		
		SOAPDeserializer childDeserializer = context.findDeserializer(enumType, false);
		
		// A missing or non-simple child deserializer is only logged, and the handler is still
		// given its type and context below.
		if (childDeserializer == null) {
			log.error("Could not find deserializer[" + enumType + "]");
		} else if (childDeserializer instanceof SimpleTypeSOAPDeserializer) {
			childDeserializer.beginDeserialization(context, new SimpleTypeDeserializerInfo(handler, "enumValue"));
		} else {
			log.error("Unknow deserializer type [" + childDeserializer.getClass().getName() + "]");
		}
		
		handler.setEnumerationType(super.javaType);
		handler.setContext(context);
	}

	public boolean isPrimitiveType() {
		return false;
	}
}
