package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

/**
 * soap:binding of a binding: style (rpc or document) and transport URI.
 */
public interface WSDLSOAPBinding extends ModelElement {

    public void setStyle(String style);

    public String getStyle();

    public void setTransport(String transport);

    public String getTransport();
}
