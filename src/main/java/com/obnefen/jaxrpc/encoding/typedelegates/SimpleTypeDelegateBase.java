/*
 * Gives the default element writing for delegates of reference values. writeValue opens the
 * element in the configured namespace and adds xsi:type in encoded mode. It then writes the
 * subclass's text, or xsi:nil="true" for null or a NullValue marker. The XML type and URI live in
 * instance fields set before each write, so callers sharing an instance must not interleave
 * writes.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

public abstract class SimpleTypeDelegateBase implements SimpleTypeDelegate {

    private QName xmlType;
    private String uri;

    protected void startElement(XMLWriter xmlWriter, String uri, String localName) {
        xmlWriter.startElement(uri, localName);
    }

    public void writeValue(Object val, String elementName, XMLWriter xmlWriter, boolean isLiteral) {
        startElement(xmlWriter, uri, elementName);
        if (!isLiteral) {
            // getSOAPType runs even for null values, so the XML type must be set before
            // writeValue.
            xmlWriter.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", getSOAPType(val, xmlWriter));
        }
        // getValueOf is reached only with a real value, so subclasses can cast without a null
        // check.
        if (val != null && !(val instanceof NullValue)) {
            xmlWriter.writeCData(getValueOf(val));
        } else {
            xmlWriter.writeAttribute("nil", "http://www.w3.org/2001/XMLSchema-instance", "true");
        }
        xmlWriter.endElement();
    }

    protected QName getXmlType() {
        return xmlType;
    }

    /**
     * If the writer returns the prefix xsd for the XML Schema namespace and the local part is
     * string, this gives xsd:string.
     */
    public String getSOAPType(Object val, XMLWriter xmlWriter) {
        QName xmlType = getXmlType();
        String prefix = xmlWriter.addNamespaceDeclaration(xmlType.getNamespaceURI());
        return prefix + ":" + xmlType.getLocalPart();
    }

    public void setXmlType(QName qn) {
        xmlType = qn;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public abstract String getValueOf(Object val);
}
