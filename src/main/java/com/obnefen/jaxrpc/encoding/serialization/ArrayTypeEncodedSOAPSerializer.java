/*
 * Writes the SOAP/Encoded markers on an array's wrapper element: an xsi:type that names the
 * encoding Array type, and a SOAP-encoding arrayType attribute built from the element type and the
 * array length. The base array serializer opens the element, calls writeType, writes each item and
 * then closes the element.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.util.QNameUtil;
import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

/**
 * The array serializer matching SOAP/Encoded array types.
 */
public class ArrayTypeEncodedSOAPSerializer extends ArrayTypeSOAPSerializer {

    /**
     * Constructor
	 * 
     * @param objectType
     * @param xmlType
     */
    public ArrayTypeEncodedSOAPSerializer(Class objectType, QName xmlType) {
        super(objectType, xmlType);
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isLiteral() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void writeType(XMLWriter xmlWriter, QName arrayType, QName xmlType, int length) {
        // This prefix for the encoding namespace is used only for the xsi:type value. The variable
        // is then reused for other values.
        String prefix = xmlWriter.addNamespaceDeclaration("http://schemas.xmlsoap.org/soap/encoding/");

        xmlWriter.writeAttribute(
            "type",
            "http://www.w3.org/2001/XMLSchema-instance",
            new StringBuffer(String.valueOf(prefix)).append(":Array").toString());

        String elementURI = arrayType.getNamespaceURI();
        prefix = xmlWriter.addNamespaceDeclaration(elementURI);

        // The attribute value is built by QNameUtil from the element type's prefix, the element
        // type and the item count, and is stored back in prefix.
        prefix = QNameUtil.asArrayValue(prefix, arrayType, length);

        xmlWriter.writeAttribute(
            "arrayType",
            "http://schemas.xmlsoap.org/soap/encoding/",
            prefix);

    }

}
