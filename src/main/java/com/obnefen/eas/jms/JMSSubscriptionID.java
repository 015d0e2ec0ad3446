/*
 * Value key pairing a client ID with a subscription name, used to look up topic subscriptions in a
 * map. Equality and hash both depend on exactly these two strings, so two IDs built from equal
 * strings find the same entry.
 */
package com.obnefen.eas.jms;

class JMSSubscriptionID {
    String clientID;
    String subscriptionName;

    public String toString() {
        return new StringBuffer().append("{client=").append(clientID).append("; subscription=").
                append(subscriptionName).append("}").toString();
    }

    JMSSubscriptionID(String clientID, String subscriptionName) {
        this.clientID = clientID;
        this.subscriptionName = subscriptionName;
    }

    public int hashCode() {
        // Both fields must be non-null, because hashCode and equals call methods on them.
        return clientID.hashCode() + subscriptionName.hashCode();
    }

    public boolean equals(Object other) {
        if (other instanceof JMSSubscriptionID) {
            JMSSubscriptionID sub = (JMSSubscriptionID) other;

            if (!clientID.equals(sub.clientID)) {
                return false;
            }
            if (!subscriptionName.equals(sub.subscriptionName)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }
}
