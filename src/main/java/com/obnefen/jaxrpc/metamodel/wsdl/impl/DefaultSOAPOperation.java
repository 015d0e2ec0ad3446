/*
 * Holds the soapAction and style attributes of a soap:operation. Both start null and are kept as
 * given, so an empty soapAction stays distinct from an absent one.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;

public class DefaultSOAPOperation extends AbstractModelElement implements WSDLSOAPOperation {

    protected String soapAction;
    protected String style;

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
