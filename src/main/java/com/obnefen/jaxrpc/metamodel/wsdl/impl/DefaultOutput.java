/*
 * Models a port type operation's output as a name and a QName reference to its message.
 * getOutputMessage turns the reference into a WSDLMessage by finding the enclosing definition
 * through the owner chain and looking the QName up there.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;

import javax.xml.namespace.QName;

public class DefaultOutput extends AbstractNamespace implements WSDLOutput {

    protected WSDLReference messageReference;
    protected String name;

    public void setMessageReference(WSDLReference messageReference) {
        this.messageReference = messageReference;
        addModelElement(messageReference);
    }

    public WSDLReference getMessageReference() {
        return messageReference;
    }

    /**
     * Walks three owners up to reach the definition, like DefaultInput.
     */
    public WSDLMessage getOutputMessage() {
        // Throws NullPointerException if setMessageReference was never called.
        QName messageQName = getMessageReference().getQName();
        // If the third owner up is not a WSDLDefinition, the cast throws ClassCastException.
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
