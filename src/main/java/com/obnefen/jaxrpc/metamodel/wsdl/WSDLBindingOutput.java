package com.obnefen.jaxrpc.metamodel.wsdl;

/**
 * Output of a binding operation.
 */
public interface WSDLBindingOutput extends WSDLBindingSignatureElement {
}
