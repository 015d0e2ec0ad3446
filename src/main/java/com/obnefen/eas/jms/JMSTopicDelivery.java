/*
 * Delivery of a message to one topic subscription; the ID passed to the base class as the
 * acknowledgement ID is the consumer ID (cid), which getCID returns.
 */
package com.obnefen.eas.jms;

class JMSTopicDelivery extends JMSDelivery {
    JMSTopicDelivery(JMSTopicSubscription sub, JMSWireMessage wm, long cid) {
        super(sub, wm, cid);
    }

    JMSTopicSubscription getTopicSubscription() {
        return (JMSTopicSubscription) sub;
    }

    long getCID() {
        return getAckID();
    }

    public String toString() {
        return new StringBuffer().append("JMSTopicDelivery sub=").append(sub).append("; msg=").
                append(wm).append("; cid=").append(ackID).toString();
    }
}
