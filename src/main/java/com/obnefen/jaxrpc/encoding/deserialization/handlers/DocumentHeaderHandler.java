/*
 * Deserializes the child elements of a SOAP Header for document-style operations. Each header
 * element is matched by its qualified name to a part of the operation. Parts with a Java type are
 * read by a document body handler, and parts without one go to the base header handler's
 * not-understood path.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class DocumentHeaderHandler extends HeaderHandler {
  private static final Category log =
      Category.getInstance(DocumentHeaderHandler.class);

  // ************************************************************
  // PUBLIC CONSTRUCTOR
  // ************************************************************

  public DocumentHeaderHandler(OperationInfo messageInfo) {
    super(messageInfo);    
  }

  // ************************************************************
  // PROTECTED METHODS
  // ************************************************************

  protected void handleElement(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
	  DocumentBodyHandler headerHandler = null;
	  PartInfo headerPartInfo = messageInfo.findPart(name);
	  if (headerPartInfo.getJavaType() != null) {
		  // A fresh handler is made for each header element and is given its start event directly,
		  // rather than being pushed onto the context stack here.
		  headerHandler = new DocumentBodyHandler(messageInfo);
		  headerHandler.startElement(name, attributes, context);
	  } else {
		  // Header part without a Java type is not understood
		  handleNotUnderStoodHeader(attributes);
	  }
  }
}
