/*
 * Reads literal arrays, whose items appear as repeated sibling elements with no wrapper, so the
 * end of the array is seen only when a differently named element starts or the enclosing element
 * ends. start takes the part element's name as the item name and treats that first element as item
 * zero. A later start tag with another name finishes the array and is passed on to the handler
 * that is current next; an end tag is processed here and also forwarded.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class ArrayHandlerLiteral extends ArrayHandler {
  /**
   * Name shared by all items, taken from the first element; it stays null when the array is an
   * xsd:list.
   */
  private QName itemQName;
  private static final Category log =
      Category.getInstance(ArrayHandlerLiteral.class);
  /**
   * Constructor for ArrayHandlerLiteral.
   * @param messageInfo
   * @param enclosingObject
   * @param propertyName
   * @param arrayHelper
   */
  public ArrayHandlerLiteral(OperationInfo messageInfo, Object enclosingObject, String propertyName,
      ArrayDeserializationContextHelper arrayHelper) {
    super(messageInfo, enclosingObject, propertyName, arrayHelper);
  }

  /**
   * Constructor for ArrayHandlerLiteral.
   * @param partName
   * @param arrayHelper
   * @param partsMap
   * @param href
   */
  public ArrayHandlerLiteral(QName partName, ArrayDeserializationContextHelper arrayHelper,
      OperationInfo partsMap, String href) {
    super(partName, arrayHelper, partsMap, href);
  }

  /**
   * Constructor for ArrayHandlerLiteral.
   * @param messageInfo
   * @param enclosingArrayHandler
   * @param currentArrayIndex
   * @param arrayHelper
   */
  public ArrayHandlerLiteral(OperationInfo messageInfo,
      ArrayHandler enclosingArrayHandler, int currentArrayIndex,
      ArrayDeserializationContextHelper arrayHelper) {
    super(messageInfo, enclosingArrayHandler, currentArrayIndex, arrayHelper);
  }


    public void start(QName elementType, Attributes attributes, SOAPDeserializationContext context){
      super.start(elementType,attributes,context);
      // An xsd:list is read from text, so there is no item name and no first item element to
      // start.
      if (!this.isXSDList()){
        this.setItemQName(elementType);
        this.startElement(elementType, attributes, context);
      }
    }
    
    protected QName getItemQName() {
        return itemQName;
    }
    protected void setItemQName(QName qname) {
        itemQName = qname;
    }
    
  /**
   * 
   * Method newArrayHandler.
   * @param name
   * @param attributes
   * @param context
   */
  protected TypedHandler newArrayHandler(QName name, Attributes attributes,
      SOAPDeserializationContext context) {
    String itemArrayTypeAsString =
        arrayHelper.getArrayClass().getName();
    return new ArrayHandlerLiteral(
        getMessageInfo(), this, currentArrayIndex, new ArrayDeserializationContextHelper(
            itemArrayTypeAsString, context));
  }
  
  public void endElement(QName name, SOAPDeserializationContext context) {
    if (log.isDebugEnabled()){
        log.debug("ArrayHandlerLiteral.endElement: " + name);
    }
    super.endElement(name, context);
    
    // Once the array is finalized, the same end tag also goes to the handler that is now current.
    context.getCurrentSOAPHandler().endElement(name,context);
    
  }
  
  public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context) {
     if (log.isDebugEnabled()){
       log.debug("ArrayHandlerLiteral.startElement: " + name);
     }
      
      if (getItemQName().equals(name)) {
        super.startElement(name, attributes, context);
      }else {
        // A different name ends the array: it is finalized under the item name, and then the new
        // element is handed to the handler that is now current.
        super.endElement(getItemQName(), context);
        context.getCurrentSOAPHandler().startElement(name, attributes, context);
      }
  }
}
