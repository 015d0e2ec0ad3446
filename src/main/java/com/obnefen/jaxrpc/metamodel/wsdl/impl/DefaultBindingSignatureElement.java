/*
 * Shared base for binding inputs and outputs: it stores a name, one SOAP body and an ordered list
 * of SOAP headers, and passes each body or header to addModelElement as it is set or added.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingSignatureElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeader;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultBindingSignatureElement extends AbstractNamespace implements WSDLBindingSignatureElement {
    protected String name;
    protected WSDLSOAPBody soapBody;
    protected List soapHeaders = new ArrayList();


    public void setSoapBody(WSDLSOAPBody soapBody) {
        this.soapBody = soapBody;
        addModelElement(soapBody);
    }

    public WSDLSOAPBody getSoapBody() {
        return soapBody;
    }

    /**
     * Null headers are ignored; headers keep insertion order, and the same header may be added
     * more than once.
     */
    public void addSoapHeader(WSDLSOAPHeader soapHeader) {
        if (soapHeader != null) {
            soapHeaders.add(soapHeader);
            addModelElement(soapHeader);
        }
    }

    public WSDLSOAPHeader[] getSoapHeaders() {
        WSDLSOAPHeader[] result = new WSDLSOAPHeader[soapHeaders.size()];
        soapHeaders.toArray(result);
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
