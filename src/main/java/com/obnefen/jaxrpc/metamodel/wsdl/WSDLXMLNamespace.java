package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;

/**
 * A prefix declared on a WSDL definition and the namespace it stands for.
 */
public interface WSDLXMLNamespace extends NamespaceDefinition {
}
