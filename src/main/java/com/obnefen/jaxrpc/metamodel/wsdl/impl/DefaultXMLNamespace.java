package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.DefaultNamespaceDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;

/**
 * A prefix declared on a WSDL definition and the namespace URI it stands for.
 */
public class DefaultXMLNamespace extends DefaultNamespaceDefinition implements WSDLXMLNamespace {
}
