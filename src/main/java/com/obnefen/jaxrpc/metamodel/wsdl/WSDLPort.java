package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

/**
 * Port of a service.
 */
public interface WSDLPort extends Namespace {

    public void setName(String name);

    public String getName();

    public void setBindingReference(WSDLReference bindingReference);

    public WSDLReference getBindingReference();

    public void setSOAPAddress(WSDLSOAPAddress soapAddress);

    public WSDLSOAPAddress getSOAPAddress();

    /**
     * Resolves the binding reference through the definition that owns the service.
     */
    public WSDLBinding getBinding();
}
