/*
 * Holds the style and transport attributes of a soap:binding as plain strings. Both start null and
 * are returned unchecked, so callers must supply any default for an absent attribute.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;

public class DefaultSOAPBinding extends AbstractModelElement implements WSDLSOAPBinding {

    protected String style;
    protected String transport;

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getTransport() {
        return transport;
    }
}
