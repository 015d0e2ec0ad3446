package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

/**
 * Binding input or output: at most one SOAP body and any number of SOAP headers.
 */
public interface WSDLBindingSignatureElement extends Namespace {

    public void setSoapBody(WSDLSOAPBody soapBody);

    public WSDLSOAPBody getSoapBody();

    public void addSoapHeader(WSDLSOAPHeader soapHeader);

    public WSDLSOAPHeader[] getSoapHeaders();

    public void setName(String name);

    public String getName();
}
