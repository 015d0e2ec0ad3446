package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.Locator;

/**
 * Implementations build the WSDL model from the documents the locator provides.
 */
public interface WSDLReader {

    /** reads the WSDL definition available through the given locator */
    WSDLDefinition readFile(Locator locator);
}
