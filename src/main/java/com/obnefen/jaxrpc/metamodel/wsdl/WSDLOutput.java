package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

/**
 * Output of a port type operation.
 */
public interface WSDLOutput extends Namespace {

    public void setName(String name);

    public String getName();

    public void setMessageReference(WSDLReference messageReference);

    public WSDLReference getMessageReference();

    /**
     * Resolves the message reference through the owning definition.
     */
    public WSDLMessage getOutputMessage();
}
