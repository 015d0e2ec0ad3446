package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

import javax.xml.namespace.QName;

/**
 * Binding of a port type to SOAP.
 */
public interface WSDLBinding extends Namespace {

    public void setQName(QName qname);

    public QName getQName();

    public void setPortTypeReference(WSDLReference portTypeReference);

    public WSDLReference getPortTypeReference();

    public void setSOAPBinding(WSDLSOAPBinding soapBinding);

    public WSDLSOAPBinding getSOAPBinding();

    public void addBindingOperation(WSDLBindingOperation operation);

    public WSDLBindingOperation[] getBindingOperations();

    public WSDLBindingOperation findBindingOperation(String name);

    /**
     * Resolves the port type reference through the owning definition.
     */
    public WSDLPortType getPortType();
}
