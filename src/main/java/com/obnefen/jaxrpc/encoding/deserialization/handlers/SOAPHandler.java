package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Receives the start, text and end events for the handler on top of the context's handler stack.
 * Implementations push handlers for nested elements and pop themselves at their own end element.
 */
public interface SOAPHandler  {

    /**
     * All elements start with a start event.
     * @param name the name of the XML element
     * @param xmlAttributes the attributes for the XML element
     * @param ctx the deserialization context
     */
    public void startElement(QName name, Attributes xmlAttributes, SOAPDeserializationContext ctx);

    /**
     * handles the text within an element.
     * @param chars the chars
     * @param ctx the deserialization context
     */
    public void characters(char[] chars, SOAPDeserializationContext ctx);

    /**
     * Called to end the processing of this element and the children.
     * @param name the name of the element
     * @param ctx the deserialization context
     */
    public void endElement(QName name, SOAPDeserializationContext ctx);

}
