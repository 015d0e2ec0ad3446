/*
 * Models one operation inside a WSDL binding, holding its name, binding input, binding output and
 * SOAP operation. The three element setters also hand each element to addModelElement, while the
 * name is stored plainly and serves as the key under which DefaultBinding files the operation, so
 * it must be set before the operation is added to a binding.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;

/**
 * Default implementation.
 */
public class DefaultBindingOperation extends AbstractNamespace implements WSDLBindingOperation {

    protected String name;
    protected WSDLBindingInput bindingInput;
    protected WSDLBindingOutput bindingOutput;
    protected WSDLSOAPOperation soapOperation;

    public WSDLBindingInput getBindingInput() {
        return bindingInput;
    }

    public WSDLBindingOutput getBindingOutput() {
        return bindingOutput;
    }

    public WSDLSOAPOperation getSOAPOperation() {
        return soapOperation;
    }

    public void setBindingInput(WSDLBindingInput bindingInput) {
        this.bindingInput = bindingInput;
        addModelElement(bindingInput);
    }

    public void setBindingOutput(WSDLBindingOutput bindingOutput) {
        this.bindingOutput = bindingOutput;
        addModelElement(bindingOutput);
    }

    public void setSOAPOperation(WSDLSOAPOperation soapOperation) {
        this.soapOperation = soapOperation;
        addModelElement(soapOperation);
    }

    public String getName() {
        return name;
    }

    /**
     * Renaming after the operation was added to a binding leaves the binding's map key at the old
     * name.
     */
    public void setName(String name) {
        this.name = name;
    }
}
