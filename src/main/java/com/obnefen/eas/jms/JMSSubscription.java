/*
 * Base record for a client's subscription to a destination, holding the client ID, destination,
 * owning session, optional name, active flag, and the selector both as text and parsed.
 * setSelector keeps the two selector fields in step: it parses non-empty text into a
 * MessageSelector and clears the parsed form otherwise. Subclasses therefore test selector == null
 * to mean that every message on the destination matches.
 */
package com.obnefen.eas.jms;

import javax.jms.JMSException;

class JMSSubscription {
    String clientID;

    /**
     * Marked transient, so Java serialization leaves the session out.
     */
    transient JMSProviderSessionImpl session;

    DestinationImpl dest;

    String selectorString;

    MessageSelector selector;

    /**
     * New subscriptions start active; the subscription manager clears this when a subscription is
     * stopped, closed or its destination removed.
     */
    boolean active = true;

    String name;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Subscription[");
        sb.append("dest=");
        sb.append(dest);

        sb.append("; ");
        // Null or empty selector text is left out of the description, giving for example
        // Subscription[dest=D; name=n; active].
        if (selectorString != null && !selectorString.equals("")) {
            sb.append("selector=\"");
            sb.append(selectorString);
            sb.append("\"; ");
        }


        sb.append("name=");
        sb.append(name);


        sb.append("; ");
        if (active) {
            sb.append("active");
        } else {
            sb.append("inactive");
        }

        sb.append(']');

        return sb.toString();
    }


    String getName() {
        return name;
    }

    void setName(String n) {
        name = n;
    }

    void setActive(boolean val) {
        active = val;
    }

    boolean isActive() {
        return active;
    }

    void setSession(JMSProviderSessionImpl sess) {
        session = sess;
    }

    String getSelectorString() {
        return selectorString;
    }

    JMSProviderSessionImpl getSession() {
        return session;
    }

    void setClientID(String id) {
        clientID = id;
    }

    String getClientID() {
        return clientID;
    }

    void setDestination(DestinationImpl id) {
        dest = id;
    }

    DestinationImpl getDestination() {
        return dest;
    }

    /**
     * Parsing happens before any field is assigned, so if the MessageSelector constructor throws,
     * the previous selector and its text both stay in place.
     */
    void setSelector(String selectorString) throws JMSException {
        if (selectorString != null && !"".equals(selectorString)) {
            selector = new MessageSelector(selectorString);
        } else {
            selector = null;
        }

        this.selectorString = selectorString;
    }

}
