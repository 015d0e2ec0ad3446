/*
 * Message with no body: encoding and decoding write and read nothing for it, and clearing the body
 * has nothing to do.
 */
package com.obnefen.eas.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.jms.JMSException;

public final class PlainMessageImpl extends MessageImpl {
    public PlainMessageImpl(JMSWireMessage msg) throws JMSException {
        super(msg);
    }
    
    public PlainMessageImpl(javax.jms.Message msg) throws JMSException {
        super(msg);
    }
    
    public PlainMessageImpl() {}

    public int getMessageKind() { return PLAIN_MESSAGE_KIND; }

    public void encodeBody(DataOutputStream out) {}
    public void decodeBody(DataInputStream in) {}
    
    public void clearBody() throws JMSException {}
}
