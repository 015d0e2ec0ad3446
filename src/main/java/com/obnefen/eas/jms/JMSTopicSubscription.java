/*
 * Topic subscription that adds noLocal and durable flags, a lazily built JMSSubscriptionID, and a
 * SUBID assigned by the subscription manager. Identity is the client ID and name pair: equals
 * compares subscription IDs, and hashCode combines the same two strings. matchesMessage filters in
 * order: it rejects the client's own messages when noLocal is set, then checks the destination,
 * then the selector.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

import org.apache.log4j.Category;

class JMSTopicSubscription extends JMSSubscription {
    Category log = Category.getInstance(JMSTopicSubscription.class);

    boolean noLocal;
    boolean durable;
    JMSSubscriptionID id;
    long SUBID;

    JMSTopicSubscription() {
    }

    public String toString() {
        return new StringBuffer().append("JMSTopicSubscription{dest=").
                append(dest.getName()).append("; id=").append(id).
                append("; durable=").append(durable).append("}").toString();
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof JMSTopicSubscription)) {
            return false;
        }

        JMSTopicSubscription sub = (JMSTopicSubscription) other;
        return getSubscriptionID().equals(sub.getSubscriptionID());
    }

    public int hashCode() {
        return clientID.hashCode() ^ name.hashCode();
    }

    void setSUBID(long id) {
        SUBID = id;
    }

    long getSUBID() {
        return SUBID;
    }

    boolean isDurable() {
        return durable;
    }

    void setDurable(boolean durable) {
        this.durable = durable;
    }

    boolean isNoLocal() {
        return noLocal;
    }

    void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    JMSSubscriptionID getSubscriptionID() {
        // Built once from the current clientID and name and then cached, so both must be set
        // before the first call; later changes to them do not update the cached ID.
        if (id == null) {
            id = new JMSSubscriptionID(clientID, name);
        }

        return id;
    }

    /**
     * A selector error is logged and counted as no match, whereas the queue version lets the
     * exception reach its caller. A null senderID is never treated as local, since the check is
     * clientID.equals(senderID).
     */
    boolean matchesMessage(JMSWireMessage msg, String senderID) {
        if (noLocal && clientID.equals(senderID))
            return false;

        DestinationImpl dest = msg.jms_destination;

        if (!getDestination().equals(dest)) {
            return false;
        }

        if (selector == null)
            return true;

        try {
            return selector.matches(msg);
        } catch (JMSException ex) {
            log.warn("selector matching", ex);
            return false;
        }
    }
}
