package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

/**
 * Part of a message. A part names either a type or an element.
 */
public interface WSDLPart extends ModelElement {

    public void setName(String name);

    public String getName();

    public void setType(QName type);

    public QName getType();

    public void setElementName(QName elementName);

    public QName getElementName();

    /**
     * True for the parts of a fault message.
     */
    public void setFault(boolean fault);

    /**
     * The Java type the part maps to, set by the data layers.
     */
    public void setJavaType(Type javaType);

    public Type getJavaType();
}
