package com.obnefen.jaxrpc.handler.soap;

import com.obnefen.jaxrpc.handler.ObnefenMessageContext;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

/**
 * Message context that carries the SAAJ form of the SOAP message through the handler chain.
 */
public class ObnefenSOAPMessageContext extends ObnefenMessageContext implements SOAPMessageContext {

    protected SOAPMessage message;

    protected String[] roles = new String[0];

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    /**
     * The SOAP actor roles the chain plays; none are configured.
     */
    public String[] getRoles() {
        return roles;
    }
}
