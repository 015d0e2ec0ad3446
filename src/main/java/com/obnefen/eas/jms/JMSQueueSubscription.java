/*
 * Queue subscription that accepts a message only when it was sent to this subscription's
 * destination and, if a selector is set, the selector also matches it. Two queue subscriptions are
 * equal when their client ID and destination agree.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

class JMSQueueSubscription extends JMSSubscription
{
    boolean matchesMessage(JMSWireMessage msg) throws JMSException
    {
        if (!(getDestination().equals(msg.jms_destination)))
            return false;

        if (selector != null && !selector.matches(msg))
            return false;

        return true;
    }

    public boolean equals(Object other)
    {
        if (other instanceof JMSQueueSubscription) {
            JMSQueueSubscription sub = (JMSQueueSubscription) other;
            if (getClientID().equals(sub.getClientID()) &&
                getDestination().equals(sub.getDestination())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
