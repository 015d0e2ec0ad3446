package com.obnefen.jaxrpc.server;

import com.ibm.wsdl.util.xml.DOM2Writer;

import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Writes a DOM element as XML text, with wsdl4j's DOM2Writer.
 */
public class DOMUtils {

    /**
     * With omitXMLDeclaration false the element is written as a document, declaration first.
     */
    public static void serializeAsXML(Element element, Writer writer, boolean omitXMLDeclaration) {
        if (omitXMLDeclaration)
            DOM2Writer.serializeAsXML(element, writer);
        else
            DOM2Writer.serializeElementAsDocument(element, writer);
    }
}
