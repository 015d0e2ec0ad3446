/*
 * Describes a WSDL service: its QName, its ports, and the Java service interface and
 * implementation class linked to it. Ports are found by String name rather than by QName.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import javax.xml.namespace.QName;

/**
 * Service with its ports, keyed by name.
 */
public interface WSDLService extends Namespace {

    public void setQName(QName qname);

    public QName getQName();

    public void setServiceInterface(Interface iface);

    public Interface getServiceInterface();

    public void setServiceInterfaceImpl(JavaClass clss);

    public JavaClass getServiceInterfaceImpl();

    public void addPort(WSDLPort port);

    public WSDLPort[] getPorts();

    public WSDLPort findPort(String name);
}
