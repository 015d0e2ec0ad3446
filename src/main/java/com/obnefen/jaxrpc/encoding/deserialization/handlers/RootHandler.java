/*
 * Sits at the bottom of the handler stack and accepts only a SOAP envelope as the document's first
 * element, pushing an EnvelopeHandler to read it. Any other root element records a VersionMismatch
 * SOAPFaultException on the operation info and stops parsing with a JAXRPCException.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class RootHandler extends MessageHandler {

    private static final Category log = Category.getInstance(RootHandler.class);

    public RootHandler(OperationInfo messageInfo) {
        super(messageInfo);
        if (log.isDebugEnabled()) {
            log.debug("RootHandler created");
        }
    }

    public void startElement(QName name, Attributes xmlAttributes, SOAPDeserializationContext ctx) {
        if (log.isDebugEnabled()) {
            log.debug("RootHandler.startElement: " + name);
        }
        super.startElement(name, xmlAttributes, ctx);

        if (Constants.SOAP_ENVELOPE.equals(name)) {
            ctx.pushSOAPHandler(new EnvelopeHandler(messageInfo));
        } 
        else {
            log
                .error(
                    "Root handler expected an envelope but got an: "
                        + name.toString());
                        // The fault code is VersionMismatch in the SOAP 1.1 envelope namespace;
                        // the fault string and actor are empty and no detail is given.
                        QName faultcode = new QName("http://schemas.xmlsoap.org/soap/envelope/", "VersionMismatch");
            SOAPFaultException ex =
                new SOAPFaultException(faultcode,
                                       "",
                                       "",
                                       null);
            // The fault is stored before the throw, so it stays on messageInfo after the exception
            // unwinds the parse.
            messageInfo.setOperationException(ex);
            throw new JAXRPCException("BAD_SOAP_ENVELOPE");
        }
    }

    public void endElement(QName name, SOAPDeserializationContext ctx) {
        if (log.isDebugEnabled()) {
            log.debug("RootHandler.endElement: " + name);
        }
        super.endElement(name, ctx);
        // A size of 1 means only this handler is left, that is, every nested handler has popped
        // itself. Otherwise the stack is left as it is and only an error is logged.
        if (ctx.SOAPHandlerStackSize() == 1) {
            popSOAPHandler(ctx);
        } 
        else {
            log.error(
                "Additional element on SOAP handler stack at end.");
        }
    }
}
