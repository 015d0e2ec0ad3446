/*
 * Models a WSDL port: a name, a reference to its binding by QName, and a SOAP address. The two
 * setters for the reference and the address both store the value and register it as a child model
 * element through addModelElement. getBinding does not cache its result; it resolves the reference
 * through the owner chain on every call.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;

public class DefaultPort extends AbstractNamespace implements WSDLPort {

    protected String name;
    protected WSDLReference bindingReference;
    protected WSDLSOAPAddress soapAddress;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBindingReference(WSDLReference bindingReference) {
        this.bindingReference = bindingReference;
        addModelElement(bindingReference);
    }

    public WSDLReference getBindingReference() {
        return bindingReference;
    }

    public void setSOAPAddress(WSDLSOAPAddress soapAddress) {
        this.soapAddress = soapAddress;
        addModelElement(soapAddress);
    }

    public WSDLSOAPAddress getSOAPAddress() {
        return soapAddress;
    }

    /**
     * Walks two owners up (service, definition), so the port must sit in a service of a
     * WSDLDefinition. Returns null when no definition in reach knows the binding.
     */
    public WSDLBinding getBinding() {
        // Throws ClassCastException if the grandparent owner is not a WSDLDefinition, and
        // NullPointerException if the port or its service has no owner.
        WSDLDefinition definition = (WSDLDefinition) getOwner().getOwner();
        // Also throws NullPointerException when no binding reference has been set.
        return definition.findBinding(getBindingReference().getQName());
    }
}
