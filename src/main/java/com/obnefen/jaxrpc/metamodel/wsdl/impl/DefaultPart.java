/*
 * Holds one WSDL message part as plain mutable state: its name, a schema type or element QName, a
 * fault flag, and the Java type mapped to it. Nothing is checked or derived; each setter
 * overwrites its field and each getter returns it as stored.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

/**
 * Message part. Either the type or the element name is set; the other stays null.
 */
public class DefaultPart extends AbstractModelElement implements WSDLPart {

    protected String name;
    protected QName type;
    protected QName elementName;
    protected boolean fault = false;
    /**
     * Java type mapped to this part; null until setJavaType is called.
     */
    protected Type javaType;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public QName getType() {
        return type;
    }

    public void setElementName(QName elementName) {
        this.elementName = elementName;
    }

    public QName getElementName() {
        return elementName;
    }

    public void setFault(boolean fault) {
        this.fault = fault;
    }

    public void setJavaType(Type javaType) {
        this.javaType = javaType;
    }

    public Type getJavaType() {
        return javaType;
    }
}
