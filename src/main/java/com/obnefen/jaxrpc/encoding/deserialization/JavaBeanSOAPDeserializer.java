/*
 * Deserializes an XML element into a Java bean. beginDeserialization creates the bean with its
 * no-argument constructor and pushes a JavaBeanHandler carrying the bean and its WSDL type, so
 * that later parse events fill it in. The static handleAttributes writes XML attributes into the
 * matching bean properties by running a simple type deserializer over each value at once. It then
 * binds any simple extension field to the current JavaBeanHandler.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.deserialization.handlers.AbstractSOAPHandler;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.JavaBeanHandler;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.SOAPHandler;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class JavaBeanSOAPDeserializer extends SOAPDeserializer {
	
	/**
	 * Bean and type from the most recent beginDeserialization call; each call replaces them.
	 */
	private Object javaBean;
	private Type wsdlType;

	public JavaBeanSOAPDeserializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	public void beginDeserialization(SOAPDeserializationContext context, Object additionalInfo) {
		AbstractSOAPHandler handler = (AbstractSOAPHandler) additionalInfo;

        javaBean = null;
        // If instantiation fails, the stack trace is printed and a null bean is still handed to
        // the handler.
        try{
            javaBean = super.javaType.newInstance();
        } catch (InstantiationException e) {
				e.printStackTrace();
		} catch (IllegalAccessException e) {
				e.printStackTrace();
		}

        wsdlType = context.getTypeRepository().getType(super.xmlType);

		// additionalInfo must be a JavaBeanHandler, or the cast throws ClassCastException.
		JavaBeanHandler javaBeanHandler = (JavaBeanHandler) handler;

		javaBeanHandler.setDeserializedValue(javaBean);
		javaBeanHandler.setWSDLType(wsdlType);
        
		context.pushSOAPHandler(javaBeanHandler);
	}
    
	public boolean isPrimitiveType() {
		return false;
	}
    
    /**
     * Handles deserialization of xml attributes. XML attributes are deserialized into the
     * matching members of the javabean; afterwards the extension field, if any, is bound
     * to a simple type handler.
     *
     * @param context the deserialization context
     * @param attributes the xml attributes
     * @param wsdlType the wsdl type of the current context
     * @param javaBean the javaBean in the current context it has members corresponding to wsdl attributes
     * @param isLiteral whether literal encoding is used
     */
    public static void handleAttributes(SOAPDeserializationContext context, Attributes attributes, Type wsdlType, Object javaBean, boolean isLiteral) {
        // Only JavaBeanClass types carry attribute fields; any other type returns without doing
        // anything.
        if(!(wsdlType instanceof JavaBeanClass))
            return;

        JavaBeanClass javaBeanClass = (JavaBeanClass)wsdlType;
        if(javaBeanClass.hasAttributeFields()) {
            for(Iterator it = javaBeanClass.attributeFields();it.hasNext();) {
                Parameter element = (Parameter) it.next();
                String nextAttributeName = element.getName();
                String nextAttributeValue = AbstractSOAPHandler.getAttributeValue(attributes, nextAttributeName);
                SOAPDeserializer attributeDeserializer = context.findDeserializer(element.getType().getXmlType(), isLiteral);
                // Attributes whose type has no simple type deserializer are skipped.
                if(attributeDeserializer instanceof SimpleTypeSOAPDeserializer) {
                    SimpleTypeDeserializerInfo simpleInfo = new SimpleTypeDeserializerInfo(javaBean, nextAttributeName);
                    attributeDeserializer.beginDeserialization(context, simpleInfo);
                    // The simple deserializer leaves its handler current. The attribute value is
                    // fed to it as character data followed by an end tag, the same path an element
                    // value takes, and this sets the bean property.
                    SOAPHandler attributeHandler = context.getCurrentSOAPHandler();
                    attributeHandler.characters(nextAttributeValue.toCharArray(), context);
                    attributeHandler.endElement(new QName(nextAttributeName), context);
                }
            }
        }
        handleExtentionField(javaBeanClass, context, javaBean, isLiteral);
    }
    /**
     * Binds an extension field only when it has an XML type with a simple type deserializer.
     */
    private static void handleExtentionField(JavaBeanClass javaBeanClass, SOAPDeserializationContext context, Object javaBean, boolean isLiteral) {
        if(javaBeanClass.hasExtensionField()) {
            Type propertyType = javaBeanClass.getExtentionField();
            if(propertyType.getXmlType() != null) {
                SOAPDeserializer propertyDeserializer = context.findDeserializer(propertyType.getXmlType(), isLiteral);
                if(propertyDeserializer instanceof SimpleTypeSOAPDeserializer) {
                    SimpleTypeDeserializerInfo simpleInfo = new SimpleTypeDeserializerInfo(javaBean, javaBeanClass.getExtentionFieldName());
                    propertyDeserializer.beginDeserialization(context, simpleInfo);
                    // The simple handler is popped at once so that it does not take the next parse
                    // events. The handler now on top must be the JavaBeanHandler, which keeps the
                    // simple handler as its single-property handler.
                    SimpleHandler simpleHandler = (SimpleHandler)context.popSOAPHandler();
                    JavaBeanHandler javaBeanHandler = (JavaBeanHandler)context.getCurrentSOAPHandler();
                    javaBeanHandler.setSinglePropertyHandler(simpleHandler);
                }
            }
        }
    }
}
