/*
 * Holds the location attribute of a soap:address, stored and returned as given with no validation.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;

public class DefaultSOAPAddress extends AbstractModelElement implements WSDLSOAPAddress {

    protected String location;

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
