package com.obnefen.jaxrpc.encoding.typedelegates;

import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

/**
 * Callers set the XML type and namespace URI first, then call writeValue. writeValue uses
 * getValueOf for the text and getSOAPType for the prefixed type name.
 */
public interface SimpleTypeDelegate {

    public String getValueOf(Object val);
    public String getSOAPType(Object val, XMLWriter xmlWriter);
    public void writeValue(Object val, String elementName, XMLWriter xmlWriter, boolean isLiteral);
    public void setXmlType(QName qn);
    public void setUri(String uri);

}
