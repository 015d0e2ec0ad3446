/*
 * Describes one operation of a WSDL binding by its name, its binding input and output, and its
 * soap:operation, each held through a setter and getter pair.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

/**
 * Operation of a binding.
 */
public interface WSDLBindingOperation extends Namespace {

    public void setName(String name);

    public String getName();

    public void setBindingInput(WSDLBindingInput bindingInput);

    public WSDLBindingInput getBindingInput();

    public void setBindingOutput(WSDLBindingOutput bindingOutput);

    public WSDLBindingOutput getBindingOutput();

    public void setSOAPOperation(WSDLSOAPOperation soapOperation);

    public WSDLSOAPOperation getSOAPOperation();
}
