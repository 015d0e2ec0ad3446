package com.obnefen.jaxrpc.metamodel.wsdl;

/**
 * Input of a binding operation.
 */
public interface WSDLBindingInput extends WSDLBindingSignatureElement {
}
