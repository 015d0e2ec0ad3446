package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

/**
 * Array handler for encoded use. A nested array takes its item type from the nested element's
 * soapenc:arrayType attribute.
 */
public class ArrayHandlerEncoded extends ArrayHandler {
  private static final Category log =
      Category.getInstance(ArrayHandlerEncoded.class);
  /**
   * Constructor for ArrayHandlerEncoded.
   * @param messageInfo
   * @param enclosingObject
   * @param propertyName
   * @param arrayHelper
   */
  public ArrayHandlerEncoded(OperationInfo messageInfo, Object enclosingObject, String propertyName,
      ArrayDeserializationContextHelper arrayHelper) {
    super(messageInfo, enclosingObject, propertyName, arrayHelper);
  }

  /**
   * Constructor for ArrayHandlerEncoded.
   * @param partName
   * @param arrayHelper
   * @param partsMap
   * @param href
   */
  public ArrayHandlerEncoded(QName partName, ArrayDeserializationContextHelper arrayHelper,
      OperationInfo partsMap, String href) {
    super(partName, arrayHelper, partsMap, href);
  }

  /**
   * Constructor for ArrayHandlerEncoded.
   * @param messageInfo
   * @param enclosingArrayHandler
   * @param currentArrayIndex
   * @param arrayHelper
   */
  public ArrayHandlerEncoded(OperationInfo messageInfo, ArrayHandler enclosingArrayHandler,
      int currentArrayIndex, ArrayDeserializationContextHelper arrayHelper) {
    super(messageInfo, enclosingArrayHandler, currentArrayIndex, arrayHelper);
  }

  /** 
   * Method newArrayHandler.
   * @param name
   * @param attributes
   * @param context
   */
  protected TypedHandler newArrayHandler(QName name, Attributes attributes,
      SOAPDeserializationContext context) {
    // The attribute is read from the nested item element itself. The new handler stores its result
    // into this array at currentArrayIndex.
    String itemArrayTypeAsString =
        attributes.getValue("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
    return new ArrayHandlerEncoded(
        getMessageInfo(), this, currentArrayIndex, new ArrayDeserializationContextHelper(
            itemArrayTypeAsString, context));
  }
}
