/*
 * Holds the shared element-writing logic for delegates of primitive values. writeValue opens the
 * element, adds xsi:type in encoded mode, writes either a nil attribute or the subclass's text,
 * and then closes the element. The XML type and URI are kept in fields set before each write, so
 * an instance carries state between calls.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

public abstract class PrimitiveSimpleTypeDelegateBase implements SimpleTypeDelegate {

    private QName xmlType;
    private String uri;

    protected void startElement(XMLWriter xmlWriter, String uri, String localName) {
        xmlWriter.startElement(uri, localName);
    }

    public abstract String getValueOf(Object val);

    public void writeValue(Object val, String elementName, XMLWriter xmlWriter, boolean isLiteral) {
        // A primitive cannot be null, so null fails here. Building the message calls getSOAPType,
        // which needs the XML type already set.
        if(val == null)
          throw new IllegalArgumentException("null is not a valid value for a: " + getSOAPType(val, xmlWriter));
        startElement(xmlWriter, uri, elementName);
        // In encoded mode the type attribute is added before any content, because attributes must
        // precede the element's text.
        if(!isLiteral)
          xmlWriter.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", getSOAPType(val, xmlWriter));
        // A NullValue marker is written as nil with the value 1, where SimpleTypeDelegateBase
        // writes true.
        if(val instanceof NullValue)
          xmlWriter.writeAttribute("nil", "http://www.w3.org/2001/XMLSchema-instance", "1");
        else
          xmlWriter.writeCData(getValueOf(val));
        xmlWriter.endElement();
    }

    /**
     * Declares the type's namespace on the writer and joins the returned prefix to the local part.
     * If the writer returns xsd for a type whose local part is int, the result is xsd:int.
     */
    public String getSOAPType(Object val, XMLWriter xmlWriter){
        QName xmlType = getXmlType();
        String prefix = xmlWriter.addNamespaceDeclaration(xmlType.getNamespaceURI());
        return prefix + ":" + xmlType.getLocalPart();
    }

    public void setXmlType(QName qn){
        xmlType = qn;
    }

    protected QName getXmlType() {
        return xmlType;
    }

    public void setUri(String uri){
        this.uri = uri;
    }
}
