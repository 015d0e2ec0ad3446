/*
 * Base for handlers that decide how to read an element from its XML schema type. handleElement
 * checks xsi:nil, asks the subclass for the element's type, and looks up a deserializer in the
 * context. Depending on that deserializer's kind, it asks a subclass factory for a callback or
 * child handler and starts deserialization with it. Subclasses supply the type lookup and the five
 * factories, while storing the finished value is inherited from ValueHandler.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayTypeSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.EnumerationSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.JavaBeanSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeSOAPDeserializer;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public abstract class TypedHandler extends ValueHandler {
    private static final Category log = Category.getInstance(TypedHandler.class);

    /**
     * Creates a handler for an array item.
     *      
     * @param messageInfo
     * @param enclosingArrayHandler
     * @param index
     */
    public TypedHandler(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler, int index) {
        // When the element ends, the value is written into the enclosing array handler's value at
        // index.
        super(messageInfo, enclosingArrayHandler, index);
    }

    public TypedHandler(OperationInfo messageInfo, Object enclosingObject, String propertyName) {
        // When the element ends, the value is written through the setter of propertyName on
        // enclosingObject.
        super(messageInfo, enclosingObject, propertyName);
    }

    /**
     * This constructor is used to create a handler for a top level value (i.e.
     * a value directly inside the part element).
     */
    public TypedHandler(QName partName, OperationInfo messageInfo, String hrefID) {
        // When hrefID is not null, it is reported to the context as resolved, with this handler's
        // value, at element end.
        super(partName, messageInfo, hrefID);
    }

    protected abstract QName getType(
        QName name,
        Attributes xmlAttributes,
        SOAPDeserializationContext ctx);

    protected void handleElement(
        QName name,
        Attributes xmlAttributes,
        SOAPDeserializationContext ctx) {

        // Both the 2001 and 1999 XMLSchema-instance namespaces are accepted for nil, and the
        // attribute is tested only for presence.
        String nil = xmlAttributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");

        if (nil == null) {
            nil = xmlAttributes.getValue("http://www.w3.org/1999/XMLSchema-instance", "nil"); 
        }

        // Elements marked with xsi:nil are handled by a NIL handler.
        if (nil == null) {

            QName type = getType(name, xmlAttributes, ctx);

            if (type == null) {  // field not found log error instead.
            	log.error("Could not find type for [" + name.getLocalPart() + "]");
            	
            }
            // The use passed here is the context's part use, and the class of the returned
            // deserializer decides the branch below.
            SOAPDeserializer deserializer = ctx.findDeserializer(type, ctx.getPartUse());

             
            TypedHandler handler = null;
            if (deserializer != null) {            		            		
	            // Simple types need no child handler: the subclass supplies a
	            // SimpleTypeDeserializerInfo naming where the value goes, and handler stays null.
	            if (deserializer instanceof SimpleTypeSOAPDeserializer) {
	            	SimpleTypeDeserializerInfo callback = null;
	            	callback = newSimpleTypeDeserializerInfo(name, xmlAttributes, ctx);
	            	deserializer.beginDeserialization(ctx, callback);
	            }
	            else if (deserializer instanceof JavaBeanSOAPDeserializer) {
	                handler = newJavaBeanHandler(name, xmlAttributes, ctx);
	                // handleAttributes runs after beginDeserialization. It is given the WSDL type
	                // and the handler's deserialized value at that point, so the element's
	                // attributes are applied to that object.
	                deserializer.beginDeserialization(ctx, handler);
	                JavaBeanSOAPDeserializer.handleAttributes(
	                    ctx, 
	                    xmlAttributes,
	                    ((JavaBeanHandler) handler).getWSDLType(),
	                    handler.getDeserializedValue(),
                        messageInfo.getPartUse());
	            }
	            else if (deserializer instanceof ArrayTypeSOAPDeserializer) {
	                handler = newArrayHandler(name, xmlAttributes, ctx);
	                // The array handler receives start with the element's name and attributes only
	                // after beginDeserialization.
	                deserializer.beginDeserialization(ctx, handler);
	                ((ArrayHandler) handler).start(name, xmlAttributes, ctx);
	            }
	            else if (deserializer instanceof EnumerationSOAPDeserializer) {
	                handler = newEnumerationHandler(name, xmlAttributes, ctx);
	                deserializer.beginDeserialization(ctx, handler);
	            }
	            else {
	            	log.error("Unknow deserializer type [" + deserializer.getClass().getName() + "]");
	            }
            } 
            else {
            	// Nothing is created or started on this path; only the error is logged.
            	log.error("Could not find deserializer[" + type + "]");
            }
        } 
        else {
            // A NIL handler takes the element in place of any deserializer. Unlike the other
            // branches, it is pushed here directly rather than through beginDeserialization.
            NILHandler handler = newNILHandler(name, xmlAttributes, ctx);
            ctx.pushSOAPHandler(handler);
        }
    }

    protected abstract TypedHandler newEnumerationHandler(
        QName name,
        Attributes xmlAttributes,
        SOAPDeserializationContext ctx);

    protected abstract NILHandler newNILHandler(
        QName name,
        Attributes xmlAttributes,
        SOAPDeserializationContext ctx);

    protected abstract TypedHandler newArrayHandler(QName name, Attributes xmlAttributes, SOAPDeserializationContext ctx);

    protected abstract TypedHandler newJavaBeanHandler(QName name, Attributes xmlAttributes, SOAPDeserializationContext ctx);

    protected abstract SimpleTypeDeserializerInfo newSimpleTypeDeserializerInfo(
        QName name,
        Attributes xmlAttributes,
        SOAPDeserializationContext ctx);

    public void endElement(QName name, SOAPDeserializationContext ctx) {
        if (log.isDebugEnabled())
            log.debug("TypedHandler.endElement: " + name);
        // The inherited end stores the value in its enclosing object, part or array, reports any
        // hrefID, and pops this handler.
        super.endElement(name, ctx);
    }

}
