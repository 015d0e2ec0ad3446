/*
 * Holds the soapAction string and the style of one binding operation's soap:operation element.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

/**
 * soap:operation of a binding operation.
 */
public interface WSDLSOAPOperation extends ModelElement {

    public void setSoapAction(String soapAction);

    public String getSoapAction();

    public void setStyle(String style);

    public String getStyle();
}
