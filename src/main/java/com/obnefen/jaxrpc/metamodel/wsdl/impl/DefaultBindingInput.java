package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;

/**
 * Default implentation
 */
public class DefaultBindingInput extends DefaultBindingSignatureElement implements WSDLBindingInput {
}
