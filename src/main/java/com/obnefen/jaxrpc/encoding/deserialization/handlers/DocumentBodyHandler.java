/*
 * Handles the children of a document-style SOAP body: each element is either a fault or a part
 * whose type is resolved and handed to handleComplexType, and the handler pops itself when the
 * body or a Fault element ends.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class DocumentBodyHandler extends BodyHandler {
  private final static Category log = Category.getInstance(DocumentBodyHandler.class);
  
  public DocumentBodyHandler(OperationInfo aMessageInfo) {
    super(aMessageInfo);
    if (log.isDebugEnabled()){
      log.debug("DocumentBodyHandler created");
    }
  }

  public void startElement(QName name, Attributes attributes, SOAPDeserializationContext context) {
    if (log.isDebugEnabled()) {
      log.debug("BodyHandler.startElement: " + name);
    }
    super.startElement(name, attributes, context);
    
    String localName = name.getLocalPart();

    // An element whose local name is fault, in any case, starts fault handling; every other
    // element is treated as a part.
    if (localName.toLowerCase().equals("fault")) {
      this.handleFault(name, attributes, context);
    }else{
      context.setPartUse(this.messageInfo.getPartUse());    	
      // Lets find the parttype QName
      QName typeQName = this.getPartType(name, attributes, context);  
      // No href applies at this level, and the element name serves both as the array start element
      // and as the part name.
      this.handleComplexType(null, name, typeQName, attributes, context, name);    
    }
    
  }

  public void endElement(QName name, SOAPDeserializationContext context) {
    if (log.isDebugEnabled()) {
      log.debug("BodyHandler.endElement: " + name);
    }
    
    super.endElement(name, context);
    
    if (Constants.SOAP_BODY.equals(name)) {
      popSOAPHandler(context);
    }else if ("Fault".equals(name.getLocalPart())){
      popSOAPHandler(context);
    }else{
      
      // Other end tags reaching this handler are only logged, and the stack is left unchanged.
      log.error("Unexpected endElement in body [" + name.toString() + "]");
    }
    
  }
  
}
