/*
 * Maps each top-level element of a SOAP body to the deserializer for its type and starts a value
 * handler for it, or pushes an exception handler for a fault. A part's type comes from the
 * operation's part declarations when getPartUse is true, and from the element's type attributes
 * otherwise; the same flag picks literal or encoded array handling. Subclasses decide when to call
 * these steps, and the event methods here only log and defer to the base.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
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

class BodyHandler extends AbstractSOAPHandler {

    private static final Category log = Category.getInstance(BodyHandler.class);
   
    protected BodyHandler(OperationInfo messageInfo) {
        super(messageInfo);
    }

    public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context) {
        if (log.isDebugEnabled()) {
            log.debug("BodyHandler.startElement: " + name);
        }
        super.startElement(name, attributes, context);
    }

    public void endElement(QName name, SOAPDeserializationContext context) {
        if (log.isDebugEnabled()) {
            log.debug("BodyHandler.endElement: " + name);
        }
        super.endElement(name, context);
    }
    /**
     * Method handleFault.
     * @param name
     * @param attributes
     * @param context
     */
    protected void handleFault(QName name, Attributes attributes, SOAPDeserializationContext context) {
        // The exception handler is pushed so that the fault's child elements go to it instead of
        // to the body handler.
        ExceptionHandler exceptionHandler = new ExceptionHandler(name, messageInfo);
        context.pushSOAPHandler(exceptionHandler);
    }
    
    /**
     * hrefID is passed to each handler created here; partQName is the element name given to an
     * array handler's start, and partName identifies the part being filled.
     */
    protected void handleComplexType(String hrefID, QName partQName, QName typeQName, Attributes attributes, SOAPDeserializationContext context, QName partName) {
      if (log.isDebugEnabled()) {
          log.debug("handleComplexType - type: " + typeQName);
      }      
	    SOAPDeserializer childDeserializer = null;
	   
	   // Any failure in the lookup, errors included, is logged and passed on to the caller. A null
	   // result falls through to the last branch, which only logs.
	   try{
	        // The lookup depends on both the type and the context's part use, which the caller
	        // sets before this call.
	        childDeserializer = context.findDeserializer(typeQName, context.getPartUse());
	     }catch(Throwable e){
           log.error("Could not find deserializer for type [" + typeQName + "]", e);
           // Errors are rethrown unchanged, runtime exceptions too, and checked exceptions are
           // wrapped, so the method itself declares none.
           if (e instanceof Error) {
             throw (Error) e;
           }
           throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
	     }  
      if (log.isDebugEnabled()) {
          log.debug("handleComplexType - type: " + typeQName + " - deserializer type:"
              + (childDeserializer == null ? null : childDeserializer.getClass().getName()));
      }
      
      
      //If it is a simple type lets create a simpletypedeserializer
      if (childDeserializer instanceof SimpleTypeSOAPDeserializer) {
        
        // Simple values need no handler object here; the deserializer receives an info bound to
        // the part and the href.
        childDeserializer.beginDeserialization(
                                               context,
                                               new SimpleTypeDeserializerInfo(partName, getMessageInfo(), hrefID));
      }
      // If the childType is a javabean 
      // lets create a new javabean handler
      else if (childDeserializer instanceof JavaBeanSOAPDeserializer) {

        ValueHandler partHandler = new JavaBeanHandler(partName, getMessageInfo(), hrefID);
        childDeserializer.beginDeserialization(context, partHandler);
        // The part element's attributes are applied to the newly created bean, using the handler's
        // WSDL type and the operation's part use.
        JavaBeanSOAPDeserializer.handleAttributes(
                                                  context,
                                                  attributes,
                                                  ((JavaBeanHandler)partHandler).getWSDLType(),
                                                  partHandler.getDeserializedValue(),
                                                  this.messageInfo.getPartUse());
        
      }
      // If the childType is an array
      // lets create a new array handler 
      else if (childDeserializer instanceof ArrayTypeSOAPDeserializer) {
        ArrayDeserializationContextHelper arrayHelper = null;
        // With part use set, the array's type comes from the part declaration looked up by part
        // name; otherwise it comes from the soapenc:arrayType attribute.
        if (this.messageInfo.getPartUse()){
          PartInfo part = messageInfo.findPart(partName);
          QName itemQName = part.getXmlType();
          arrayHelper = new ArrayDeserializationContextHelper(itemQName, context);
        }else {
          arrayHelper =
              new ArrayDeserializationContextHelper(attributes.getValue("http://schemas.xmlsoap.org/soap/encoding/", "arrayType"), context);    	
        }
	       ArrayHandler arrayHandler = null;
	       if (this.messageInfo.getPartUse()){
	         arrayHandler = new ArrayHandlerLiteral(partName, arrayHelper, getMessageInfo(), hrefID);  
	       }else{
	         arrayHandler = new ArrayHandlerEncoded(partName, arrayHelper, getMessageInfo(), hrefID);
	       }
	      
	     childDeserializer.beginDeserialization(context, arrayHandler);
	     // start runs after beginDeserialization. For a literal array, it handles the part element
	     // as the first item; for an xsd:list, it attaches the simple handler instead.
	     arrayHandler.start(partQName, attributes, context);
      }
      // If the childType is an enumeration
      // lets create a new enumeration handler
      else if (childDeserializer instanceof EnumerationSOAPDeserializer) {

        ValueHandler partHandler = new EnumerationHandler(partName, getMessageInfo(), hrefID);
        childDeserializer.beginDeserialization(context, partHandler);
      }else{
        //This should not happen
        log.error("Unknow deserializer type ["
            + (childDeserializer == null ? null : childDeserializer.getClass().getName()) + "]");
      }
    }
    
   
    /**
     * Method getPartType.
     * @param name
     * @param attributes
     * @param context
     * @return QName
     */
    protected QName getPartType(QName name, Attributes attributes, SOAPDeserializationContext context) {
        QName type = null;
        
        // With part use set, the type is the part's declared XML type, found by element name;
        // otherwise it is read from attributes, which throws when neither type nor arrayType is
        // present. A null result is logged and returned to the caller.
        if (this.messageInfo.getPartUse()) {
            PartInfo part = messageInfo.findPart(name);
            type = part.getXmlType();
        } else {
            type = this.getTypeFromAttributes(attributes, context);
        }
        if (type == null) {
            log.error("Could not find type for [" + name + "]");
        }
        return type;
    }   

}
