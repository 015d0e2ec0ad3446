/*
 * Holds the location string of a port's soap:address as one settable property.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

/**
 * soap:address of a port.
 */
public interface WSDLSOAPAddress extends ModelElement {

    public void setLocation(String location);

    public String getLocation();
}
