/*
 * Mutable holder for one header's name, XML type and value. All three are set through the
 * constructor and can be replaced later through the setters.
 */
package com.obnefen.jaxrpc.encoding;

import javax.xml.namespace.QName;

public class HeaderInfo {
    private String name;

    private QName xmlType;

    /**
     * Untyped value; its interpretation depends on xmlType.
     */
    private Object value;
    
    public HeaderInfo(String name, QName xmlType, Object value) {
        this.name = name;
        this.xmlType = xmlType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public QName getXmlType() {
        return xmlType;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setValue(Object object) {
        value = object;
    }

    public void setXmlType(QName name) {
        xmlType = name;
    }

}
