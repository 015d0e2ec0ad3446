package com.obnefen.eas.api.comm;

import javax.xml.rpc.handler.MessageContext;

/**
 * Invocation block for web service invocations, giving access to the
 * message context of the call.
 *
 */
public interface WebServiceInvocationBlock extends InvocationBlock {

    /**
     * Message context of the web service call this block represents.
     */
    public MessageContext getMessageContext();

    void setMessageContext(MessageContext context);

}
