/*
 * Binding output; all behaviour comes from DefaultBindingSignatureElement.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;

public class DefaultBindingOutput extends DefaultBindingSignatureElement implements WSDLBindingOutput {
}
