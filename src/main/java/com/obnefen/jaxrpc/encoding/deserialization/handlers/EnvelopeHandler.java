/*
 * Handles the direct children of the SOAP Envelope, Header and Body, by pushing the handler that
 * will read each one. The choice depends on two things: the operation's current section, which
 * causes the other section to be skipped, and whether the operation uses RPC or document style.
 * The envelope's end is accepted only when the handler stack holds exactly two entries, and then
 * this handler is popped.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class EnvelopeHandler extends MessageHandler {
  private static final Category log =
    Category.getInstance(EnvelopeHandler.class);

  public EnvelopeHandler(OperationInfo messageInfo) {
    super(messageInfo);
    if (log.isDebugEnabled()) {
      log.debug("EnvelopeHandler created");
    }
  }

  public void startElement(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    if (log.isDebugEnabled()) {
      log.debug("EnvelopeHandler.startElement: " + name);
    }
    super.startElement(name, attributes, context);
    // The encoding style is read from the element itself, defaulting to SOAP encoding
    String encoding =
      attributes.getValue(
        "http://schemas.xmlsoap.org/soap/envelope/",
        "encodingStyle");
    if (encoding == null) {
    	encoding = "http://schemas.xmlsoap.org/soap/encoding/";
    }

    // Set on every child start, so the Header and the Body each carry their own encoding style
    // into their handlers.
    context.setEncodingStyle(encoding);
    // Next, depending on what element we're on we push the appropriate new
    // handler.
    if (Constants.SOAP_BODY.equals(name)) {
      // While the operation is reading its header section, the whole Body is skipped; otherwise a
      // true operation style selects the RPC handler and false selects the document handler.
      if (messageInfo.getCurrentSection() == OperationInfo.HEADERSECTION) {
        context.pushSOAPHandler(new com.obnefen.jaxrpc.encoding.deserialization.handlers.IgnoreElementHandler(messageInfo));
      } else if (messageInfo.getOperationStyle()) {
        context.pushSOAPHandler(
          new com.obnefen.jaxrpc.encoding.deserialization.handlers.RPCBodyHandler(messageInfo));
      } else {
        context.pushSOAPHandler(
        	new com.obnefen.jaxrpc.encoding.deserialization.handlers.DocumentBodyHandler(messageInfo));
      }
    } else if (Constants.SOAP_HEADER.equals(name)) {
      // Recorded whether or not the headers are actually read below.
      messageInfo.hasHeaders(true);

      // Mirrors the Body case: during the body section the Header is skipped.
      if (messageInfo.getCurrentSection() == OperationInfo.BODYSECTION) {
        context.pushSOAPHandler(new com.obnefen.jaxrpc.encoding.deserialization.handlers.IgnoreElementHandler(messageInfo));
      } else if (messageInfo.getOperationStyle()) {
        context.pushSOAPHandler(new com.obnefen.jaxrpc.encoding.deserialization.handlers.RPCHeaderHandler(messageInfo));
      } else {
        context.pushSOAPHandler(new com.obnefen.jaxrpc.encoding.deserialization.handlers.DocumentHeaderHandler(messageInfo));
      }
    } else {
      log.error(
        "The envelope handler expected a body or header but got a: "
          + name.toString());
    }
  }

  public void endElement(QName name, SOAPDeserializationContext context) {

    if (log.isDebugEnabled()) {
      log.debug("EnvelopeHandler.endElement: " + name);
    }

    super.endElement(name, context);

    // Only the envelope element is expected to end here
    if (Constants.SOAP_ENVELOPE.equals(name)) {
      // Two entries means only this handler and the one beneath it remain, so every Header or Body
      // handler pushed above has already been popped.
      if (context.SOAPHandlerStackSize() == 2) {
        popSOAPHandler(context);
      } else {
        log.error("Additional element on SOAP handler stack at end of envelope.");
      }
    } else {
      log.error(
        "Unexpected element terminated. Expected Body, got ["
          + name
          + "]");
    }
  }
}
