/*
 * Pairs a queue subscription with one wire message, passing the message's MSGID to the JMSDelivery
 * constructor. getQueueSubscription narrows the inherited subscription back to its queue type, and
 * toString prints the inherited ackID as msgid.
 */
package com.obnefen.eas.jms;

class JMSQueueDelivery extends JMSDelivery {
    JMSQueueDelivery(JMSQueueSubscription sub, JMSWireMessage wm) {
        super(sub, wm, wm.getMSGID());
    }

    JMSQueueSubscription getQueueSubscription() {
        return (JMSQueueSubscription) sub;
    }

    public String toString() {
        return new StringBuffer("JMSQueueDelivery{sub=").append(sub).append(
                "; msg=").append(wm).append("; msgid=").append(ackID).append(
                "}").toString();
    }
}
