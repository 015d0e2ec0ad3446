/*
 * Registry of live subscriptions for the provider, kept in two parts. Each queue has at most one
 * receiver: queueSubscriptions maps a destination to its single JMSQueueSubscription, and
 * getQueueDelivery turns a matching message into a JMSQueueDelivery. Topic subscriptions are held
 * twice: in subscriptions, keyed by JMSSubscriptionID, and in subscriptionsForTopic, a
 * destination-to-set index that getTopicSubscriptions filters for each message. Durable
 * subscriptions are loaded from the database manager in boot and written back on creation or
 * selector change. SUBID values continue past the highest stored one.
 */
package com.obnefen.eas.jms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import org.apache.log4j.Category;

class JMSSubscriptionManager {

    Category log = Category.getInstance(JMSSubscriptionManager.class);
    JMSProviderImpl provider;
    JMSDBManager dbm;
    JMSDestinationManager dmanager;

    /**
     * Source of SUBIDs. boot moves it past the stored maximum, so boot must run before
     * establishTopicSubscription allocates any IDs.
     */
    long nextSUBID = 0;

    /**
     * Post-increment: the current value is returned and then advanced, so a counter at 7 returns 7
     * and the next call gets 8.
     */
    synchronized long allocSUBID() {
        return nextSUBID++;
    }

    JMSSubscriptionManager(JMSProviderImpl provider) {
        this.provider = provider;
        // Both managers are fetched from the provider once here, so the provider must already have
        // them when this constructor runs.
        dbm = provider.getDBManager();
        dmanager = provider.getDestinationManager();
    }
    /**************
    Q U E U E  M E S S A G E S
     * *************/
    Map queueSubscriptions = new HashMap();

    /**
     * Finds the queue's single receiver through the message's destination. Returns null when there
     * is no receiver, when the selector rejects the message, or when evaluating the selector
     * throws; in the last case the error is only logged.
     */
    JMSQueueDelivery getQueueDelivery(JMSWireMessage msg) {
        log.debug(new StringBuffer().append("checking msg to ").
                append(msg.jms_destination).toString());
        JMSQueueSubscription sub = (JMSQueueSubscription) queueSubscriptions.get(msg.jms_destination);
        if (sub == null) {
            log.debug("no current subscribers");
            return null;
        } else {
            try {
                if (!sub.matchesMessage(msg)) {
                    log.debug("no match");
                    return null;
                }
            } catch (JMSException ex) {
                log.debug(new StringBuffer().append("exception!").append(ex).toString());
                log.warn("selector evaluation", ex);
                return null;

            }
            return new JMSQueueDelivery(sub, msg);
        }
    }

    JMSQueueSubscription getQueueSubscription(QueueImpl dest) {
        return (JMSQueueSubscription) queueSubscriptions.get(dest);
    }

    /**
     * A queue takes one receiver: a second establish for the same destination fails whichever
     * client asks, and the first receiver remains.
     */
    void establishQueueSubscription(JMSQueueSubscription sub) throws JMSException {
        JMSQueueSubscription found = (JMSQueueSubscription) queueSubscriptions.get(sub.getDestination());
        if (found != null) {
            throw new JMSException("Queue is already connected");
        }

        queueSubscriptions.put(sub.getDestination(), sub);
        log.debug(new StringBuffer().append("Q* establish").append(sub).toString());
    }

    /**
     * Removes the queue's receiver only when it belongs to clientID. Both a missing receiver and
     * one owned by a different client raise JMSException and leave the map untouched.
     */
    void stopSubscription(String clientID, QueueImpl queue) throws JMSException {
        if (log.isDebugEnabled())
            log.debug(new StringBuffer().append("stopSubscription on ").
                    append(((DestinationImpl) queue).getName()).append("; client=").append(clientID).toString());
        JMSQueueSubscription found = (JMSQueueSubscription) queueSubscriptions.get(queue);
        if (found == null) {
            throw new JMSException(new StringBuffer().append("No reciever on ").
                    append(((DestinationImpl) queue).getName()).toString());
        }

        if (!found.getClientID().equals(clientID)) {
            throw new JMSException("This session is not subscribing");
        }

        queueSubscriptions.remove(queue);
        // The removed object is also marked inactive, so any code still holding it sees that it is
        // stopped.
        found.setActive(false);
    }

    /************************************************
     * durable subscriptions
     *******************************************/
    Map subscriptionsForTopic = new HashMap();
    /**
     * Maps JMSSubscriptionID to topic subscription; it and subscriptionsForTopic are kept in step
     * by addSubscription and removeTopicSubscription.
     */
    Map subscriptions = new HashMap();

    /**
     * Registers every stored durable subscription in both topic maps, then sets the SUBID counter
     * one past the stored maximum; a stored maximum of 41 gives a next ID of 42.
     */
    void boot() throws JMSException {
        if (log.isDebugEnabled())
            log.debug("JMS loading durable subscriptions...");
        ArrayList allSubscriptions = dbm.loadDurableSubscriptions();
        for (int i = 0; i < allSubscriptions.size(); i++) {
            JMSTopicSubscription sub = (JMSTopicSubscription) allSubscriptions.get(i);
            addSubscription(sub);
        }

        nextSUBID = dbm.getMaxSUBID() + 1;
    }

    /**
     * Updates both topic maps without a lock of its own; establishTopicSubscription calls it while
     * holding this manager's monitor.
     */
    private void addSubscription(JMSTopicSubscription sub) {

        // A put with an equal ID replaces any earlier map entry; the per-topic set is created on
        // first use.
        subscriptions.put(sub.getSubscriptionID(), sub);
        DestinationImpl dest = sub.getDestination();
        Set subs = (Set) subscriptionsForTopic.get(dest);
        if (subs == null) {
            subs = new HashSet();
            subscriptionsForTopic.put(dest, subs);
        }

        subs.add(sub);
    }

    /**
     * Returns the topic subscriptions on the message's destination whose matchesMessage accepts
     * it, which also excludes a noLocal subscriber's own messages. The result is a new list, or
     * the immutable shared empty list when no one subscribes to that destination.
     */
    synchronized Collection getTopicSubscriptions(JMSWireMessage msg, String senderClientID) {
        // Debug only: logs every topic with each of its subscriptions before matching.
        if (log.isDebugEnabled()) {
            log.debug("==================");
            Iterator it = subscriptionsForTopic.keySet().iterator();
            while (it.hasNext()) {
                DestinationImpl dest = (DestinationImpl) it.next();
                Set subs = (Set) subscriptionsForTopic.get(dest);
                if (subs == null) {
                    log.debug(new StringBuffer().append(dest.toString()).append(" --> NULL").toString());
                } else {
                    Iterator iit = subs.iterator();
                    while (iit.hasNext()) {
                        log.debug(new StringBuffer().append(dest.toString()).append(" --> ").
                                append(iit.next()).toString());
                    }
                }
            }

            log.debug("==================");
        }


        Set subs = (Set) subscriptionsForTopic.get(msg.jms_destination);
        if (subs == null) {
            if (log.isDebugEnabled())
                log.debug(new StringBuffer().append("T* noone subscribing to ").
                        append(msg.jms_destination).toString());
            return Collections.EMPTY_LIST;
        } else {
            ArrayList result = new ArrayList();
            Iterator it = subs.iterator();
            while (it.hasNext()) {
                JMSTopicSubscription sub = (JMSTopicSubscription) it.next();
                if (!sub.matchesMessage(msg, senderClientID)) {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer().append("T* nomatch: ").append(sub).toString());
                    continue;
                } else {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer().append("T*   match: ").append(sub).toString());
                    result.add(sub);
                }
            }

            return result;
        }
    }

    /**
     * Creates a new topic subscription or reattaches to an existing one with the same client ID
     * and name.
     */
    synchronized void establishTopicSubscription(JMSTopicSubscription sub) throws JMSException {
        log.debug(new StringBuffer().append("T* establish").append(sub).toString());
        JMSTopicSubscription found = (JMSTopicSubscription) subscriptions.get(sub.getSubscriptionID());
        // Reattaching is allowed only when old and new are both durable and their noLocal values
        // agree; otherwise IllegalStateException or JMSException is thrown and nothing changes.
        if (found != null) {
            if (!found.isDurable()) {
                throw new javax.jms.IllegalStateException("non-durable subscription already exists" +
                                                "by the same name!");
            }

            if (!sub.isDurable()) {
                throw new javax.jms.IllegalStateException("durable subscription exists by the same" +
                                                " name");
            }

            if (sub.isNoLocal() != found.isNoLocal()) {
                throw new JMSException(new StringBuffer().
                        append("cannot establish durable subscription with different " +
                               "NoLocal value.  Was: ").append(found.isNoLocal()).toString());
            }



            String newSelector = sub.getSelectorString();
            String oldSelector = found.getSelectorString();

            // Null is mapped to "" so that null and empty selectors compare equal and switching
            // between them is not a change.
            if (newSelector == null) {
                newSelector = "";
            }

            if (oldSelector == null) {
                oldSelector = "";
            }

            if (!newSelector.equals(oldSelector)) {
                // The registered subscription takes the new selector text; the database update
                // uses sub, which the checks above ensure is durable.
                found.setSelector(newSelector);
                if (sub.isDurable()) {
                    dbm.updateDurableSubscription(sub);
                }
            }

            /*
             * fields that can be updated in the subscription
             */
            sub.setSUBID(found.getSUBID());
            // Reattachment keeps the stored SUBID and marks the existing subscription active
            // again.
            found.setActive(true);
        } else {
            // New subscriptions draw the next SUBID. Durable ones are written to the database
            // before the maps change, so a database failure leaves the maps as they were.
            sub.setSUBID(allocSUBID());
            if (sub.isDurable()) {
                dbm.createDurableSubscription(sub);
            }
        }

        sub.setActive(true);
        addSubscription(sub);
    }

    synchronized JMSTopicSubscription getTopicSubscription(JMSSubscriptionID id) {
        return (JMSTopicSubscription) subscriptions.get(id);
    }

    /**
     * Drops the subscription from the ID map and from its topic's set; the topic key stays even if
     * its set becomes empty.
     */
    synchronized void removeTopicSubscription(JMSTopicSubscription sub) {
        log.debug(new StringBuffer().append("T* unsubscribe").append(sub).toString());
        subscriptions.remove(sub.getSubscriptionID());
        Set subs = (Set) subscriptionsForTopic.get(sub.getDestination());
        if (subs != null)
            subs.remove(sub);
    }

    /**
     * Closing only deactivates a durable subscription, which stays registered so a later establish
     * with the same ID reattaches to it. A non-durable one is removed at once, and an unknown ID
     * throws.
     */
    synchronized void closeTopicSubscription(JMSSubscriptionID id) throws JMSException {
        JMSTopicSubscription sub = getTopicSubscription(id);
        log.debug(new StringBuffer().append("T* close").append(sub).toString());
        if (sub == null) {
            throw new JMSException("no such subscription");
        }
        sub.setActive(false);
        if (!sub.isDurable()) {
            // non durable.  clean up immediately
            removeTopicSubscription(sub);
        }
    }

    /**
     * Locks on the interned destination name, so every DestinationImpl with the same name, topic
     * or queue, yields the same String object as monitor.
     */
    synchronized Object getLock(DestinationImpl dest) {
        return dest.getName().intern();
    }

    /**
     * Tears down subscriptions on a destination being removed. For a topic, each subscriber is
     * deactivated, unsubscribed in the database and dropped from the maps. For a queue, the
     * current receiver is stopped under its own client ID so the ownership check in
     * stopSubscription passes.
     */
    void removeDestination(DestinationImpl dest) {
        if (dest == null)
            return;
        synchronized (getLock(dest)) {
            if (dest instanceof TopicImpl) {
                Set subs = (Set) subscriptionsForTopic.get(dest);
                if (subs != null) {

                    // Copied to an array first, because removeTopicSubscription removes entries
                    // from the very set being walked.
                    JMSTopicSubscription sub[] = new JMSTopicSubscription[subs.size()];
                    subs.toArray(sub);
                    for (int i = 0; i < sub.length; i++) {
                        sub[i].setActive(false);
                        try {
                            dbm.unsubscribe(sub[i], sub[i].isDurable());
                            removeTopicSubscription(sub[i]);
                        } catch (JMSException ex) {
                            log.warn("exception removing Topic", ex);
                        }
                    }
                }
            } else if (dest instanceof QueueImpl) {
                QueueImpl queue = (QueueImpl) dest;
                try {
                    JMSQueueSubscription sub = getQueueSubscription(queue);
                    if (sub != null) {
                        stopSubscription(sub.getClientID(), queue);
                    }
                } catch (JMSException ex) {
                    log.warn("exception removing Queue", ex);
                }
            }
        }
    }
}
