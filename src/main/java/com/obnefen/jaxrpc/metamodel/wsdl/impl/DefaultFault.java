/*
 * Models a WSDL fault that names its message through a WSDLReference; getFaultMessage resolves
 * that reference against the definition found three owner levels up.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;

import javax.xml.namespace.QName;

public class DefaultFault extends AbstractNamespace implements WSDLFault {

    protected WSDLReference messageReference;
    protected String name;

    public void setMessageReference(WSDLReference messageReference) {
        this.messageReference = messageReference;
        addModelElement(messageReference);
    }

    public WSDLReference getMessageReference() {
        return messageReference;
    }

    public WSDLMessage getFaultMessage() {
        // Throws NullPointerException when no message reference is set, and the cast fails unless
        // the third owner is a WSDLDefinition. A null result means no message with that QName
        // exists there or among its registered children.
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
