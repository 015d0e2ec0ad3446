/*
 * Contract for turning a Java class into a WSDL definition, either new or added to an existing
 * one.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

public interface ServiceEndpointInterfaceReader {
    void addClass(Class clazz, WSDLDefinition definition, WSDLConfigData configData);

    WSDLDefinition parseClass(Class clazz, WSDLConfigData configData);
}
