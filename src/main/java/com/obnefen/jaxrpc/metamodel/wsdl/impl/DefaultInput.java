/*
 * Models a WSDL input whose message is named by a WSDLReference and resolved on demand by
 * getInputMessage.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;

import javax.xml.namespace.QName;

public class DefaultInput extends AbstractNamespace implements WSDLInput {


    protected WSDLReference messageReference;
    protected String name;

    public void setMessageReference(WSDLReference messageReference) {
        this.messageReference = messageReference;
        addModelElement(messageReference);
    }

    public WSDLReference getMessageReference() {
        return messageReference;
    }


    public WSDLMessage getInputMessage() {
        // Needs a message reference and an owner chain three levels deep that ends in a
        // WSDLDefinition, else NullPointerException or ClassCastException. Resolution uses
        // findMessage, so null means the QName is unknown both locally and among registered
        // children.
        QName messageQName = getMessageReference().getQName();
        WSDLDefinition definition = ((WSDLDefinition) getOwner().getOwner().getOwner());

        return definition.findMessage(messageQName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
