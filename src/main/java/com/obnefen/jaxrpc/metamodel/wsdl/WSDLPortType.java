package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import javax.xml.namespace.QName;

/**
 * Port type with its operations.
 */
public interface WSDLPortType extends Namespace {

    public void setQName(QName qname);

    public QName getQName();

    public void addOperation(WSDLOperation operation);

    public WSDLOperation[] getOperations();

    public WSDLOperation findOperation(String name);

    /**
     * The service endpoint interface generated or loaded for this port type.
     */
    public void setJavaInterface(Interface javaInterface);

    public Interface getJavaInterface();

    /**
     * Fully qualified name of the Java interface, or null when none is set.
     */
    public String getJavaInterfaceName();

    public void setStub(JavaClass stub);
}
