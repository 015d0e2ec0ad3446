/*
 * Implements one client's JMS provider session: it stores sent queue and topic messages and
 * acknowledgements in the database, registers consumers, browses queues and closes consumers. Send
 * and browse calls take the locks of the destinations involved, then run their work through
 * perform, which joins the caller's JTA transaction or starts its own. A Synchronization
 * registered on that transaction hands new deliveries to the dispatcher only after commit. After a
 * rollback it redelivers acknowledged messages, finding them in consumedMessages, the map of
 * deliveries keyed by ack ID. Each public entry point pushes the provider's global state before
 * the work and pops it in a finally block.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.jms.management.JMSDestinationMO;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * One session per connected client, holding the collaborators from the provider, the client's
 * identity and the sets of consumers this session opened, which close0 uses to tear them down.
 */
class JMSProviderSessionImpl implements JMSProviderSession {

    
    /**
     * Shared by every session instance and both nested synchronizers.
     */
    static Category log = Category.getInstance(JMSProviderSessionImpl.class);

    /**
     * Database access for message rows, deliverables and subscriptions, taken from the provider in
     * the constructor like the other collaborators.
     */
    final JMSDBManager dbm;
    final JMSSubscriptionManager smanager;
    final JMSDestinationManager dmanager;
    final JMSDispatcher dispatcher;
    /**
     * May be null, in which case validate falls back to the subject of the calling thread's access
     * control context.
     */
    final Subject subject;

    final JMSProviderImpl provider;
    JMSClient client;
    final String clientID;
    final boolean destinationKind;
    final JMSSecurityManager secman;
    /**
     * Set to true in the constructor and false in close0; registerDeliverable ignores new
     * deliveries once it is false.
     */
    boolean isActive;
    final boolean anonymousClient;
    /**
     * Used only by perform to look up, begin, suspend and resume transactions.
     */
    TransactionManager tm;

    /**
     * Does no work besides storing arguments and copying the provider's managers into fields, so
     * the provider must already have them set up when a session is built.
     */
    JMSProviderSessionImpl(Subject subject,
                           JMSProviderImpl provider,
                           JMSClient client,
                           String clientID,
                           boolean anonymousClient,
                           boolean xaAware,
                           boolean destinationKind) {


        this.subject = subject;

        this.provider = provider;
        this.client = client;
        this.clientID = clientID;
        this.anonymousClient = anonymousClient;

        this.destinationKind = destinationKind;

        this.isActive = true;

        this.tm = provider.getTransactionManager();
        this.dbm = provider.getDBManager();
        this.smanager = provider.getSubscriptionManager();
        this.dmanager = provider.getDestinationManager();
        this.dispatcher = provider.getDispatcher();
        this.secman = provider.getSecurityManager();

    }

    /**
     * Used as the owner of every subscription this session creates and as the key part of
     * JMSSubscriptionID lookups.
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Called before SEND, BROWSE, SUBSCRIBE and RECEIVE work; a failed check surfaces as the
     * JMSSecurityException declared here, before any database or subscription change.
     */
    void validate(DestinationImpl dest, String action)
            throws JMSSecurityException {
        Subject sub = subject;
        if (sub == null) {
            // No subject on the session; fall back to the caller's subject.
            sub = Subject.getSubject(AccessController.getContext());         
        }
        // Subject.getSubject returns null when no subject is bound to the context, so secman may
        // receive null.
        secman.validate(dest, action, sub);
    }

    // =========================================================================
    // Transactional interface i.e. consuming and producing messages
    // =========================================================================
    class QueueDeliverySynchronizer
            implements Synchronization {

        /**
         * Queue messages written in the transaction, dispatched only when it commits.
         */
        JMSWireMessage[] messages;
        /**
         * Ack IDs of consumed queue messages whose database rows were deleted in the same
         * transaction; they are the keys into consumedMessages.
         */
        long[] acks;

        /**
         * Built and registered only by local_sendQueue, once messages and acks are in the
         * database; the debug output lists each message and ack.
         */
        QueueDeliverySynchronizer(JMSWireMessage[] messages,
                                  long[] acks) {
            if (log.isDebugEnabled()) {
                log.debug("creating QueueDeliverySynchronizer for [");
                if (messages != null) {
                    for (int i = 0; i < messages.length; i++) {
                        log.debug("MSG:" + messages[i]);
                    }
                }
                if (acks != null) {
                    for (int i = 0; i < acks.length; i++) {
                        log.debug("ACK:" + acks[i]);
                    }
                }
                log.debug("]");
            }

            this.messages = messages;
            this.acks = acks;
        }

        /**
         * Nothing is done before completion; both outcomes are handled once the status is known.
         */
        public void beforeCompletion() {}

        /**
         * Runs after the transaction ends, so the database already reflects the outcome and only
         * in-memory dispatch state is changed here.
         */
        public void afterCompletion(int status) {
            if (log.isDebugEnabled()) {
                log.debug("afterCompletion " + ((status == Status.STATUS_COMMITTED) ? "commit" :
                                                "rollback"));
            }
            // Any status other than committed, such as rolled back, is handled as a rollback.
            if (status != Status.STATUS_COMMITTED) {
                log.debug("afterCompletion rolledback");
                // With no acks there is nothing to redeliver, and the sent messages were never
                // stored, so they are simply dropped.
                if (acks == null || acks.length == 0) {
                    return;
                }
                // Redeliver the messages whose acknowledgement was rolled back.
                ArrayList dels = new ArrayList();
                // Acks missing from consumedMessages are skipped; found entries stay in the map so
                // a later ack can find them again. Example: acks {7, 9} with only 7 registered
                // redelivers one message, its delivery count raised by one.
                for (int i = 0; i < acks.length; i++) {
                    JMSDelivery del = (JMSDelivery) consumedMessages.get(new Long(acks[i]));
                    if (del != null) {
                        JMSWireMessage msg = del.getJMSWireMessage();
                        msg.setJMSRedelivered(true);
                        msg.jmsx_deliveryCount++;
                        dels.add(del);
                    }
                }
                // The dispatcher is not called for an empty list.
                if (dels.size() > 0) {
                    dispatcher.deliver(dels);
                }
            } else {
                log.debug("afterCompletion commited");

                // Message delivery is handed to the dispatcher.
                ArrayList deliveries = null;

                // The null check is in the loop condition so an acks-only transaction skips
                // straight to removing acks.
                for (int i = 0; messages != null && i < messages.length; i++) {
                    JMSWireMessage m = messages[i];
                    // Asked under the destination's subscription lock, the same lock the consumer
                    // methods hold; a null delivery means nothing is handed over for that message
                    // now.
                    synchronized (smanager.getLock(m.getDestinationImpl())) {
                        JMSQueueDelivery delivery =
                                smanager.getQueueDelivery(m);
                        if (delivery != null) {
                            if (deliveries == null) {
                                deliveries = new ArrayList();
                            }
                            deliveries.add(delivery);
                        }
                    }
                }
                // All deliveries of the transaction go to the dispatcher in one call.
                if (deliveries != null) {
                    dispatcher.deliver(deliveries);
                }
                // Acks are removed only after commit, because a rollback needs them in
                // consumedMessages for redelivery.
                if (acks == null) {
                    return;
                }
                // REMOVE THE ACKED MESSAGES FROM CONSUMED MESSAGES.
                for (int i = 0; i < acks.length; i++) {
                    consumedMessages.remove(new Long(acks[i]));
                } // for i

            } // else commit
            return;
        } // afterCompletion

    } // QueueDelivery



    /**
     * Commit and rollback handler for topic sends and acks, registered by local_sendTopic, which
     * also builds the per-message lists of durable deliveries passed in.
     */
    class TopicDeliverySynchronizer
            implements Synchronization {

        /**
         * The sent messages, with MSGIDs already set by local_sendTopic.
         */
        JMSWireMessage[] messages;
        /**
         * Parallel to messages: entry i holds the durable deliveries already written to the
         * database for messages[i], or null if none were written.
         */
        Collection[] assignedDurableDeliveries;
        /**
         * Ack IDs of topic deliverables deleted in the transaction, used as consumedMessages keys.
         */
        long[] acks;

        /**
         * The debug loop indexes assignedDurableDeliveries by message position, relying on the two
         * arrays having the same length.
         */
        TopicDeliverySynchronizer(JMSWireMessage[] messages,
                                  Collection[] assignedDurableDeliveries,
                                  long[] acks) {

            if (log.isDebugEnabled()) {
                log.debug("creating TopicDeliverySynchronizer for [");
                if (messages != null) {
                    for (int i = 0; i < messages.length; i++) {
                        log.debug("MSG:" + messages[i]);
                        Collection subs = assignedDurableDeliveries[i];
                        if (subs != null) {
                            for (Iterator it = subs.iterator(); it.hasNext();) {
                                log.debug("  => " + it.next());
                            }
                        }
                    }
                }
                if (acks != null) {
                    for (int i = 0; i < acks.length; i++) {
                        log.debug("ACK:" + acks[i]);
                    }
                }
                log.debug("]");

            }

            this.messages = messages;
            this.assignedDurableDeliveries = assignedDurableDeliveries;
            this.acks = acks;
        }

        public void beforeCompletion() {}

        /**
         * Uses the same rollback handling as QueueDeliverySynchronizer; on commit it fans each
         * message out to the topic subscriptions current at that moment.
         */
        public void afterCompletion(int status) {
            if (log.isDebugEnabled()) {
                log.debug("afterCompletion " + ((status == Status.STATUS_COMMITTED) ? "commit" :
                                                "rollback"));
            }
            // Sent topic messages are discarded on rollback; only acknowledged deliveries are
            // redispatched.
            if (status != Status.STATUS_COMMITTED) {
                log.debug("afterCompletion rolledback");
                if (acks == null || acks.length == 0) {
                    return;
                }
                ArrayList dels = new ArrayList();
                for (int i = 0; i < acks.length; i++) {
                    JMSDelivery del = (JMSDelivery) consumedMessages.get(new Long(acks[i]));
                    if (del != null) {
                        JMSWireMessage msg = del.getJMSWireMessage();
                        msg.setJMSRedelivered(true);
                        msg.jmsx_deliveryCount++;
                        dels.add(del);
                    }
                }
                if (dels.size() > 0) {
                    dispatcher.deliver(dels);
                }
            } else {
                log.debug("afterCompletion commited");

                // Message delivery is handed to the dispatcher.
                ArrayList deliveries = null;

                // The subscription list is read again at commit, so it can differ from the one
                // used for the durable rows.
                for (int i = 0; messages != null && i < messages.length; i++) {
                    JMSWireMessage m = messages[i];
                    JMSTopicDelivery[] assignedDeliveries = null;
                    // Copied into an array so that matched entries can be set to null without
                    // changing the stored collection.
                    if (assignedDurableDeliveries[i] != null) {
                        assignedDeliveries = new JMSTopicDelivery[assignedDurableDeliveries[i].size()];
                        assignedDurableDeliveries[i].toArray(assignedDeliveries);
                    }
                    // The clientID argument is passed along with the message, as local_sendTopic
                    // also does.
                    Collection topicSubscriptions =
                        smanager.getTopicSubscriptions(m, clientID);
                    log.debug("there are " + topicSubscriptions.size() +
                            " relevant subscriber(s)");
                    // A message with no current subscribers is not dispatched, though durable rows
                    // written for it stay in the database.
                    if (topicSubscriptions.size() == 0) {
                        continue;
                    }

                        // Only used when no stored deliveries exist, so the first new delivery can
                        // carry the original message without copying.
                        boolean firstMessage = true;
                        for (Iterator it = topicSubscriptions.iterator();
                                it.hasNext(); ) {
                            JMSTopicSubscription sub =
                                    (JMSTopicSubscription) it.next();
                            JMSTopicDelivery delivery = null;
                            // Reuse a delivery that was stored with the transaction, if any
                            if (sub.isActive() && assignedDeliveries != null) {
                                // Only active subscriptions are matched here; a subscription that
                                // is not active gets a new delivery below instead of its stored
                                // one.
                                for (int j = 0; j < assignedDeliveries.length;
                                        j++) {
                                    // Matching is by object identity against the subscription the
                                    // stored delivery was created with.
                                    if (assignedDeliveries[j] != null &&
                                            assignedDeliveries[j].getTopicSubscription() ==
                                                    sub) {
                                        delivery = assignedDeliveries[j];
                                        // Cleared so the same stored delivery is never handed to a
                                        // second subscription.
                                        assignedDeliveries[j] = null;
                                        break;
                                    }
                                } // for j
                            }
                            // If we did not get a stored delivery we need to create a new one.
                            if (delivery == null) {
                                // If stored deliveries exist, the original message already belongs
                                // to one of them, so every new delivery uses a copy. Example: two
                                // durable subscribers stored and one non-durable subscriber gives
                                // two reused deliveries and one clone.
                                if (assignedDeliveries == null && firstMessage) {
                                    firstMessage = false;
                                } else {
                                    // Each further delivery gets its own copy of the message.
                                    m = (JMSWireMessage) m.clone();

                                }
                                // Each new delivery gets its own CID from the provider.
                                delivery = new JMSTopicDelivery(sub, m, provider.allocateCID(1));
                            } // delivery == null
                            if (deliveries == null) {
                                deliveries = new ArrayList();
                            }
                            deliveries.add(delivery);
                        } // for it



                } // for i
                // Dispatch of new topic deliveries happens in one call before the acks are
                // cleared, the same order as the queue handler.
                if (deliveries != null) {
                    dispatcher.deliver(deliveries);
                }
                // Entries for acked deliveries are dropped only on commit.
                if (acks == null) {
                    return;
                }
                // REMOVE THE ACKED MESSAGES FROM CONSUMED MESSAGES.
                for (int i = 0; i < acks.length; i++) {
                    consumedMessages.remove(new Long(acks[i]));
                } // for i
            } // else COMMITTED
        } // afterCompletion
    } // TopicDelivery

    // =========================================================================
    // CONSUMED MESSAGES
    // =========================================================================

    Map consumedMessages = Collections.synchronizedMap(new HashMap());

    /**
     * Records a delivery handed to this session under its ack ID so a rolled-back acknowledgement
     * can find and redeliver it; the map is a synchronized wrapper, so each put, get and remove is
     * atomic. Deliveries arriving after close0 are not recorded.
     */
    void registerDeliverable(JMSDelivery del) {

        if (isActive) {
            consumedMessages.put(new Long(del.getAckID()), del);
        }

    }

    // =========================================================================
    // Sending
    // =========================================================================

    public void sendGeneric(final JMSWireMessage[] messages,
                            final long[] persistent_queue_acks,
                            final long[] persistent_topic_acks)
            throws RemoteException, JMSException {
        // The pop in finally keeps the pushed state balanced even when sending fails.
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            sendGeneric0(messages, persistent_queue_acks, persistent_topic_acks);
        } finally {
            PortableRemoteObjectExt.popState();
        }

    }

    /**
     * Checks permissions, then writes queue and topic parts inside one transaction, so they commit
     * or roll back together unless an outer transaction decides.
     */
    private void sendGeneric0(final JMSWireMessage[] messages,
                              final long[] persistent_queue_acks,
                              final long[] persistent_topic_acks)
            throws JMSException, RemoteException {

        // PRE PROCESS
        log.debug("G* receiving " + (messages == null ? 0 : messages.length) +
                " messages " + " and " + (persistent_queue_acks == null ? 0 :
                                          persistent_queue_acks.length) +
                " qacks " + " and " + (persistent_topic_acks == null ? 0 :
                                       persistent_topic_acks.length) +
                " tacks " + "from " + clientID);
        // Stays null when there are no messages, which makes perform run without destination
        // locks, for example for an acks-only call.
        Set destinations = null;
        final List queueMessages = new ArrayList();
        final List topicMessages = new ArrayList();
        // A HashSet keeps each destination once, so each gets one SEND check and one lock.
        if (messages != null && messages.length > 0) {
            destinations = new HashSet();
            for (int i = 0; i < messages.length; i++) {
                destinations.add(messages[i].getDestinationImpl());
                if (messages[i].isQueueMessage()) {
                    queueMessages.add(messages[i]);
                } else {
                    topicMessages.add(messages[i]);
                }
            }
            // Every destination is checked before any database work, so one denied destination
            // stops the whole batch.
            for (Iterator it = destinations.iterator(); it.hasNext(); ) {
                DestinationImpl dest = (DestinationImpl) it.next();
                validate(dest,"SEND");
            }
        }

        // PROCESS WITHIN TRANSACTIONAL CONTEXT
        perform(destinations,
                new Requires() {
            Object inTX(Transaction tx)
                    throws JMSException {
                // A non-null ack array, even an empty one, is enough to call local_sendQueue,
                // which then receives a zero-length message array.
                if (!queueMessages.isEmpty() || persistent_queue_acks != null) {
                    JMSWireMessage[] wires =
                            new JMSWireMessage[queueMessages.size()];
                    wires = (JMSWireMessage[]) queueMessages.toArray(wires);
                    local_sendQueue(wires, persistent_queue_acks, tx);
                }

                // Topic work follows queue work in the same transaction object.
                if (!topicMessages.isEmpty() || persistent_topic_acks != null) {
                    JMSWireMessage[] wires =
                            new JMSWireMessage[topicMessages.size()];
                    wires = (JMSWireMessage[]) topicMessages.toArray(wires);
                    local_sendTopic(wires, persistent_topic_acks, tx);
                }
                return null;
            }
        });

    }

    /**
     * Stores persistent topic messages that have at least one durable subscriber, writes one
     * deliverable row per durable subscriber, deletes acknowledged deliverables and registers a
     * TopicDeliverySynchronizer; non-persistent messages and non-durable subscribers are only
     * handled at commit.
     */
    void local_sendTopic(final JMSWireMessage[] messages,
                                 final long[] persistentACKs, Transaction tx)
            throws JMSException {
        if (log.isDebugEnabled()) {
            log.debug("T* receiving " + (messages == null ? 0 : messages.length) +
                    " messages " + " and " + (persistentACKs == null ? 0 :
                                              persistentACKs.length) +
                    " acks from " + clientID);
        }
        Connection con = null;
        PreparedStatement messagePS = null;
        PreparedStatement deliverablePS = null;
        // Creating delayed updates to deliverables
        ArrayList persistentDeliveries = null;
        // Left null when there are no messages; the synchronizer only reads it while iterating
        // messages.
        Collection[] assignedDurableDeliveries = null;
        try {
            // One connection serves every insert and delete of this call and is closed in finally.
            con = dbm.getConnection();
            // Insert messages.
            int messageCount = (messages == null ? 0 : messages.length);
            // MSGIDs are assigned as a contiguous block. Example: three messages and a first ID of
            // 100 give 100, 101 and 102.
            if (messageCount > 0) {
                assignedDurableDeliveries =
                        new Collection[messageCount];
                // IDs are assigned even to messages that end up with no subscribers and are never
                // stored.
                long firstMSGID = provider.allocateMSGID(messageCount);

                /*
                 * The first durable subscription uses the message itself; every further
                 * durable subscription gets a clone of it.
                 */
                for (int i = 0; i < messageCount; i++) {
                    // m is reassigned to clones below, so the later stored row uses the last copy
                    // made for this message.
                    JMSWireMessage m = messages[i];
                    m.setMSGID(firstMSGID + i);

                    Collection topicSubscriptions =
                            smanager.getTopicSubscriptions(m,clientID);
                    log.debug("there are " + topicSubscriptions.size() +
                            " relevant subscriber(s)");

                    // Skipped messages keep assignedDurableDeliveries[i] null.
                    if (topicSubscriptions.size() == 0) {
                        continue;
                    }
                    // Only PERSISTENT messages are written to the database.
                    boolean isPersistentMessage = (m.getJMSDeliveryMode() ==
                                                   DeliveryMode.PERSISTENT);

                    // Example: a persistent message with two durable subscribers and one
                    // non-durable one gives two deliverable rows, the original and one clone, and
                    // one message row.
                    if (isPersistentMessage) {
                        boolean saveMessage = false;
                        boolean firstMessage = true;
                        for (Iterator it = topicSubscriptions.iterator(); it.hasNext(); ) {
                            JMSTopicSubscription sub = (JMSTopicSubscription) it.next();
                            if (sub.isDurable()) {
                                // Every durable subscriber after the first gets its own clone of
                                // the message.
                                if (!firstMessage) {
                                    m = (JMSWireMessage) m.clone();
                                } else {
                                    firstMessage = false;
                                }
                                // Each deliverable gets its own CID, allocated one at a time.
                                JMSTopicDelivery item = new JMSTopicDelivery(sub, m, provider.allocateCID(1));
                                if (persistentDeliveries == null) {
                                    persistentDeliveries = new ArrayList();
                                }
                                persistentDeliveries.add(item);
                                saveMessage = true;

                                /*
                                 * Remember the delivery per message so that it can be dispatched
                                 * once the transaction has committed.
                                 */
                                if (assignedDurableDeliveries[i] == null) {
                                    assignedDurableDeliveries[i] = new ArrayList();
                                }
                                assignedDurableDeliveries[i].add(item);
                            }
                        } // For each topic subscription
                        // A persistent message with only non-durable subscribers gets no row.
                        if (saveMessage) {
                            if (messagePS == null) {
                                messagePS = dbm.prepareInsertTopicMessage(con);
                            }
                            dbm.batchInsertTopicMessage(messagePS, m);
                        }
                    }
                } // for i
                // Runs the batched message inserts once, before the deliverable rows are written.
                dbm.execute(messagePS);
                // Deliverable rows are batched on their own statement and executed once after all
                // messages are processed.
                if (persistentDeliveries != null &&
                        persistentDeliveries.size() > 0) {
                    deliverablePS = dbm.prepareInsertDeliverable(con);
                    for (int i = 0; i < persistentDeliveries.size(); i++) {
                        JMSTopicDelivery delivery =
                                (JMSTopicDelivery) persistentDeliveries.get(i);
                        JMSWireMessage msg = delivery.getJMSWireMessage();
                        dbm.batchInsertDeliverable(deliverablePS, delivery);
                    }
                    dbm.execute(deliverablePS);
                }
            }
            // Delete Deliverables
            if (persistentACKs != null && persistentACKs.length > 0) {
                // Acknowledged topic deliverables are deleted in the same connection and
                // transaction as the inserts.
                dbm.deleteTopicDeliverables(con, persistentACKs);
            }

            // Register delayed delivery (dispatch) if there is messages or acknowledgements.
            if ((messages != null && messages.length != 0) ||
                    (persistentACKs != null && persistentACKs.length > 0)) {
                // RollbackException from this call means the transaction can no longer commit; it
                // is caught below and converted like the SQL errors.
                tx.registerSynchronization(new TopicDeliverySynchronizer(messages,
                                                                         assignedDurableDeliveries,
                                                                         persistentACKs));
            }
        } catch (RollbackException ex) {
            // Util.translate turns each checked failure into the JMSException thrown from this
            // method.
            throw Util.translate("cannot send/ack topic messages", ex);
        } catch (SystemException ex) {
            throw Util.translate("cannot send/ack topic messages", ex);
        } catch (SQLException ex) {
            throw Util.translate("cannot send/ack topic messages", ex);
        } finally {
            // Statements are closed before the connection, and close failures are ignored so they
            // never replace an exception already being thrown.
            if (messagePS != null) {
                try {
                    messagePS.close();
                } catch (SQLException ign) {}
            }
            if (deliverablePS != null) {
                try {
                    deliverablePS.close();
                } catch (SQLException ign) {}
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ign) {}
            }
        }
    } // sendTopic

    /**
     * Stores every queue message regardless of delivery mode, deletes acknowledged queue messages
     * and registers a QueueDeliverySynchronizer that dispatches after commit.
     */
    void local_sendQueue(final JMSWireMessage[] messages,
                                 final long[] persistentACKs, Transaction tx)
            throws JMSException {
        Connection con = null;
        PreparedStatement messagePS = null;
        try {
            con = dbm.getConnection();
            // Insert messages.
            int messageCount = (messages == null ? 0 : messages.length);
            // As for topics, MSGIDs form a contiguous block starting at the allocated first ID.
            if (messageCount > 0) {
                // The whole block is allocated before any row is written.
                long firstMSGID = provider.allocateMSGID(messageCount);
                for (int i = 0; i < messageCount; i++) {
                    JMSWireMessage m = messages[i];
                    m.setMSGID(firstMSGID + i);
                    // The destination's management object supplies the redelivery settings stamped
                    // onto each message.
                    DestinationImpl dest = m.jms_destination;
                    JMSDestinationMO mo =
                            provider.kernlet.getDestinationMO(dest.getName());
                    // Without management info the message is still stored, only without these
                    // settings.
                    if (mo == null) {
                        log.error("No management info for destination " + '"' +
                                dest.getName() + '"');
                    } else {
                        m.jmsx_errorDestination = mo.getErrorDestination();
                        // The limit counts the first delivery as well as the retransmits. Example:
                        // a maximum of 3 retransmits gives a maximum delivery count of 4.
                        m.jmsx_maxDeliveryCount = mo.getMaxRetransmit() + 1;
                        m.jmsx_redeliveryDelay = mo.getRetransmitDelay();
                    }
                    if (messagePS == null) {
                        messagePS = dbm.prepareInsertQueueMessage(con);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("storing message " + m);
                    }
                    dbm.batchInsertQueueMessage(messagePS, m);
                } // for i

                if (messagePS != null) {
                    dbm.execute(messagePS);
                }
            }
            // Delete Deliverables
            if (persistentACKs != null && persistentACKs.length > 0) {
                // Acked queue messages are removed by deleting their message rows.
                dbm.deleteQueueMessages(con, persistentACKs);
            }
            // Registering only when there is work avoids an empty synchronizer for a call with
            // neither messages nor acks.
            if (((messages != null) && (messages.length != 0)) ||
                    ((persistentACKs != null) && (persistentACKs.length > 0))) {
                if (log.isDebugEnabled()) {
                    log.debug("register Synchronizer for " + tx);
                }
                // Delivery to receivers waits for this synchronizer, so receivers never see a
                // message whose insert might still roll back.
                tx.registerSynchronization(new QueueDeliverySynchronizer(messages,
                        persistentACKs));
            }
        } catch (SystemException ex) {
            // The catch order differs from local_sendTopic but each branch is translated the same
            // way.
            throw Util.translate("sending queue message", ex);
        } catch (RollbackException ex) {
            throw Util.translate("sending queue message", ex);
        } catch (SQLException ex) {
            throw Util.translate("sending queue message", ex);
        } finally {
            // Close errors are swallowed, as in local_sendTopic.
            if (messagePS != null) {
                try {
                    messagePS.close();
                } catch (SQLException ign) {}
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ign) {}
            }
        }
    } // sendQueue

    // =========================================================================
    // Browsing
    // =========================================================================

    public JMSWireMessage[] browseQueue(QueueImpl queue, String selector)
            throws JMSException {
        // Returns the matching messages in the order the database manager gives them.
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            return browseQueue0(queue, selector);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Validates BROWSE before locking, then reads the queue under its lock and inside a
     * transaction.
     */
    private JMSWireMessage[] browseQueue0(final QueueImpl dest, final String selectorText)
            throws JMSException {
                // The check runs outside the transaction, so a denied browse never begins one.
                validate(dest, "BROWSE");
        ArrayList destinations = new ArrayList();
        destinations.add(dest);
        // perform returns the array built in inTX as an Object, so the cast is needed.
        return (JMSWireMessage[]) perform(destinations,
                                          new Requires() {
            Object inTX(Transaction tx)
                    throws JMSException {
                MessageSelector selector = null;
                // A null selector text means every message is returned; the selector is compiled
                // inside the transaction, so a parse failure rolls back a transaction begun here.
                if (selectorText != null) {
                    selector = new MessageSelector(selectorText);
                }
                return local_browseQueue(dest, selector);
            }
        });
    }


    /**
     * Reads all stored messages of the queue and filters them in memory, so the cost grows with
     * the queue length, not the number of matches.
     */
    public JMSWireMessage[] local_browseQueue(QueueImpl dest,
                                                      MessageSelector selector)
            throws JMSException {

        ArrayList result = new ArrayList();
        // Index access below requires a non-null array from the database manager.
        JMSWireMessage[] msg = dbm.getQueueMessages(dest);
        for (int i = 0; i < msg.length; i++) {
            // Returns an empty array when nothing matches.
            if (selector == null || selector.matches(msg[i])) {
                result.add(msg[i]);
            }
        }
        JMSWireMessage[] theResult = new JMSWireMessage[result.size()];
        result.toArray(theResult);
        return theResult;

    } // browseQueue

    // =========================================================================
    // Initiators
    // =========================================================================

    Set activeTopicSubscriptions = new HashSet();
    Set activeQueueSubscriptions = new HashSet();

    /**
     * Wraps the subscribe in the provider's global state, like every public entry point.
     */
    public void initiateTopicConsumer(final TopicImpl topic,
                                      final String selector,
                                      final boolean noLocal,
                                      final boolean durable,
                                      final String name)
            throws RemoteException, JMSException {

        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            initiateTopicConsumer0(topic, selector, noLocal, durable, name);
        } finally {
            PortableRemoteObjectExt.popState();
        }

    }

    /**
     * The topic's subscription lock keeps subscribing from interleaving with topic dispatch at
     * commit and with other consumer changes on the same topic.
     */
    private void initiateTopicConsumer0(final TopicImpl topic,
                                        final String selectorString,
                                        final boolean noLocal,
                                        final boolean durable,
                                        final String name) throws JMSException {
        synchronized (smanager.getLock(topic)) {
            local_initiateTopicConsumer(topic, selectorString, noLocal, durable,
                                        name);
        }
    }

    /**
     * Requires a name for every topic subscription, durable or not, and validates SUBSCRIBE before
     * the subscription is registered anywhere.
     */
    public void local_initiateTopicConsumer(final TopicImpl topic,
                                           final String selectorString,
                                           final boolean noLocal,
                                           final boolean durable,
                                           final String name)
            throws JMSException {
                log.debug("T* initiateTopicConsumer "
                 + " client=" + clientID
                 + "; topic=" + topic
                 + "; name=" + name);
        // The object is built before the name check, but it is only registered once all checks
        // pass.
        final JMSTopicSubscription sub = new JMSTopicSubscription();
        // The name is also the key stored in activeTopicSubscriptions and later passed to
        // closeTopicConsumer.
        if (name == null) {
            throw new JMSException("subscriptions must have a name");
        }
        validate(topic, "SUBSCRIBE");
        sub.setClientID(clientID);
        sub.setDestination(topic);
        sub.setName(name);
        sub.setNoLocal(noLocal);
        sub.setDurable(durable);
        sub.setSession(this);
        // An empty selector string is treated like null, meaning no selector.
        if (selectorString != null && !selectorString.equals("")) {
            sub.setSelector(selectorString);
        }
        // Durable subscriptions need a database transaction because stored deliveries are loaded
        // with them.
        if (sub.isDurable()) {
            // A one-element array lets the anonymous inner class hand the loaded deliveries back
            // to this method.
            final ArrayList[] persistentDeliveries = new ArrayList[1];
            // RequiresNew suspends any caller transaction, so the subscription and load commit on
            // their own.
            perform(new RequiresNew() {
                Object inTX(Transaction tx)
                        throws JMSException, RollbackException, SystemException {
                    smanager.establishTopicSubscription(sub);
                    persistentDeliveries[0] = dbm.getDurableDeliveries(sub);
                    return null;
                }
            });
            // Stored deliveries are dispatched only after perform has committed.
            if (persistentDeliveries[0] != null) {
                dispatcher.deliver(persistentDeliveries[0]);
            }
        } else {
            // Non-durable subscriptions are registered in memory only, with no transaction.
            smanager.establishTopicSubscription(sub);
        }

        // Recorded so close0 can close this consumer; a repeated name adds nothing to the set.
        activeTopicSubscriptions.add(name);
    } // initiateTopicConsumer

    /**
     * Same state push and pop pattern as the other public entry points.
     */
    public void initiateQueueConsumer(final QueueImpl queue, final String selector, final String name)
            throws RemoteException, JMSException {
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            initiateQueueConsumer0(queue, selector, name);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Holds the queue's subscription lock for the whole check, takeover and initial load.
     */
    private void initiateQueueConsumer0(final QueueImpl queue, final String selector, final String name)
            throws JMSException {
        synchronized (smanager.getLock(queue)) {
            local_initiateQueueConsumer(queue, selector, name);
        }
    }

    /**
     * Allows one active receiver per queue: it rejects a second receiver from this client, tries
     * to take over from another client by closing it as stale, then registers a new subscription
     * and dispatches all currently stored messages that match the selector.
     */
    public void local_initiateQueueConsumer(final QueueImpl queue, final String selector, final String name)
            throws JMSException {
        log.debug("Q* initiateQueueConsumer "
         + " client=" + clientID
         + "; queue=" + queue
         + "; name=" + name);

        // The current subscription, if any, for this queue, whoever owns it.
        JMSQueueSubscription sub = smanager.getQueueSubscription(queue);

        // Close the current receiver.
        if (sub != null && sub.isActive()) {

            // The same client opening a second receiver fails with IllegalStateException and
            // changes nothing.
            if (clientID.equals(sub.getClientID()))
                throw new javax.jms.IllegalStateException(
                        "This client (" + clientID + ") "
                        + "is already registered "
                        + "for subscription on the queue "
                        + ((DestinationImpl) queue).getName()
                );

            // Only one receiver per queue: try to close the stale client holding it.
            else if (!provider.closeStaleClient(sub.getClientID()))
                throw new JMSException(
                "Example JMS is limited to one QueueReceiver per Queue (at any time); "
                + "Connection with clientID " + sub.getClientID()
                + " holds current receiver"
                + " when clientID " + clientID + " attempts to take connnection."
                );

            else {
                // Looked up again because closing the stale client may already have stopped or
                // replaced the subscription.
                sub =  smanager.getQueueSubscription(queue);
                if (sub != null && sub.isActive()) {
                    // Stopped only if still active after the stale client was closed.
                    smanager.stopSubscription(sub.getClientID(), queue);
                }
            }
        }

        // Permission to RECEIVE is checked only after any takeover of the old receiver.
        validate((DestinationImpl) queue, "RECEIVE");
        
        // Initiate consumer
        sub = new JMSQueueSubscription();
        sub.setDestination(queue);
        sub.setClientID(clientID);
        sub.setSession(this);
        sub.setName(name);
        if (selector != null && !selector.equals("")) {
            sub.setSelector(selector);
        }
        // The subscription is registered before the backlog is read.
        smanager.establishQueueSubscription(sub);
        // Goes through the public browseQueue, which pushes the global state again and runs the
        // read in its own perform call with the queue lock, already held here.
        JMSWireMessage[] messages = browseQueue(queue, selector);
        ArrayList newDeliveries = new ArrayList();


        // Every stored message matching the selector becomes a delivery to the new subscription.
        for (int i = 0; i < messages.length; i++) {
            if (log.isDebugEnabled()) log.debug("loaded " + messages[i]);
            newDeliveries.add(new JMSQueueDelivery(sub, messages[i]));
        }
        dispatcher.deliver(newDeliveries);

        // The queue object itself, not the name, is recorded for close0.
        activeQueueSubscriptions.add(queue);
    } // initiate queue consumer



    /**
     * Stops this client's subscription on the queue and forgets it in this session.
     */
    public void closeQueueConsumer(QueueImpl queue)
            throws JMSException {
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            closeQueueConsumer0(queue);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Stopping and forgetting happen under the queue's lock so they cannot interleave with a
     * consumer being initiated on that queue.
     */
    private void closeQueueConsumer0(QueueImpl queue)
            throws JMSException {

        log.debug("Q* closeQueueConsumer "
                + " client=" + clientID
                + "; queue=" + queue
                );
        // Removing a queue that is not in the set is harmless.
        synchronized (smanager.getLock(queue)) {
            smanager.stopSubscription(clientID,queue);
            activeQueueSubscriptions.remove(queue);
        }
    }

    /**
     * Closes a topic consumer by the name it was created with.
     */
    public void closeTopicConsumer(String name)
            throws JMSException {
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            closeTopicConsumer0(name);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Unknown names fail before any lock is taken.
     */
    private void closeTopicConsumer0(final String subName) throws JMSException {
        // Subscriptions are identified by client ID plus name, so the same name under another
        // client is a different subscription.
        final JMSSubscriptionID subid = new JMSSubscriptionID(clientID, subName);
        final JMSTopicSubscription sub = smanager.getTopicSubscription(subid);

        // close0 catches this exception, so a name already gone only produces a warning there.
        if (sub == null) {
            throw new JMSException("no such subcription: " + subName);
        }

        // Locks the subscription's topic, the same lock used when the consumer was created.
        synchronized (smanager.getLock(sub.getDestination())) {
            activeTopicSubscriptions.remove(subName);
            smanager.closeTopicSubscription(subid);
            // Durable subscriptions keep their database records after close so messages keep
            // accumulating for them; only non-durable ones are removed, in their own new
            // transaction.
            if (!sub.isDurable()) {
                perform(new RequiresNew() {
                    Object inTX(Transaction tx)
                    throws JMSException{
                        dbm.unsubscribe(sub, false);
                        return null;
                    }
                }
                );
            }
        }
    }

    /**
     * Permanently removes a durable subscription of this client.
     */
    public void unsubscribe(final String name)
            throws RemoteException, JMSException {

        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            unsubscribe0(name);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Rejects unknown and non-durable names with InvalidDestinationException before touching the
     * database.
     */
    private void unsubscribe0(final String name)
            throws RemoteException, JMSException {

        final JMSSubscriptionID subid = new JMSSubscriptionID(clientID, name);
        final JMSTopicSubscription sub = smanager.getTopicSubscription(subid);

        // The message quotes the client object, not the client ID string.
        if (sub == null) {
            throw new InvalidDestinationException("unknown subscription name "
                    + '"' + name + '"'
                    + " for this client (" + client + ")");
        }
        // Non-durable subscriptions are ended by closeTopicConsumer instead.
        if (!sub.isDurable()) {
            throw new InvalidDestinationException("subscription is not durable");
        }
        // Captured before the transaction so a rollback can restore the exact previous state.
        final boolean oldActiveValue = sub.isActive();
        synchronized (smanager.getLock(sub.getDestination())) {

            // A new transaction keeps the removal independent of any caller transaction.
            perform(new RequiresNew() {

                Object inTX(final Transaction tx)
                        throws JMSException, RollbackException, SystemException {

                    // Remove from the database first; the in-memory
                    // subscription is removed on commit, or its active
                    // state is restored otherwise.
                    sub.setActive(false);
                    // The true argument, unlike the false passed from closeTopicConsumer0, is used
                    // for durable removal.
                    dbm.unsubscribe(sub, true);
                    // The in-memory outcome follows the database outcome, which is known only
                    // after completion.
                    tx.registerSynchronization(new Synchronization() {
                        public void beforeCompletion() {}

                        public void afterCompletion(int status) {
                            // Only a commit removes the subscription from the subscription
                            // manager.
                            if (status == Status.STATUS_COMMITTED) {
                                smanager.removeTopicSubscription(sub);
                            } else { // not committed
                                // Any other status leaves the subscription registered with its
                                // earlier active flag.
                                sub.setActive(oldActiveValue);
                            }

                        }
                    }
                    );
                    return null;
                }
            });
        }
    }

    // =========================================================================
    // Closing
    // =========================================================================

    public void close()
            throws JMSException {
        // Ends the session; safe to follow with nothing else, since consumers are closed inside.
        try {
            PortableRemoteObjectExt.pushState(provider.globalState);
            close0();
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Marks the session inactive, tells the provider the client left, then closes every topic and
     * queue consumer this session opened.
     */
    private void close0()
            throws JMSException {

        if (log.isDebugEnabled()) {
            log.debug("close provider session " + clientID);
        }
        // Set first so deliveries arriving during shutdown are no longer recorded in
        // consumedMessages.
        isActive = false;
        // The provider is told before the consumers are closed.
        provider.clientDisconnected(clientID);

        // Copied to an array because closeTopicConsumer removes names from the set; iterating the
        // HashSet directly while it changes would throw ConcurrentModificationException.
        String[] topicSubs = new String[activeTopicSubscriptions.size()];
        activeTopicSubscriptions.toArray(topicSubs);
        for (int i = 0; i < topicSubs.length; i++) {
            try {
                closeTopicConsumer(topicSubs[i]);
            } catch (JMSException e) {
                log.warn("unable to remove topic consumer " + topicSubs[i] +
                        " from " + clientID);
            }
        }

        // Same copy-before-iterate reason for queues; each failure is logged and the loop
        // continues.
        QueueImpl[] queueSubs = new QueueImpl[activeQueueSubscriptions.size()];
        activeQueueSubscriptions.toArray(queueSubs);
        for (int i = 0; i < queueSubs.length; i++) {
            try {
                closeQueueConsumer(queueSubs[i]);
            } catch (JMSException e) {
                log.warn("unable to remove queue consumer " + queueSubs[i] +
                        " from " + clientID);
            }
        }

    } // close


    // =========================================================================
    // TX
    // =========================================================================
    abstract class Requires {

        /**
         * Plain jobs join an existing transaction; RequiresNew overrides this to always get a
         * fresh one.
         */
        boolean requiresNew() {
            return false;
        }

        /**
         * Default body for jobs that need no transaction object; the anonymous jobs here override
         * the one-argument form instead.
         */
        Object inTX()
                throws Exception {
            return null;
        }

        /**
         * The method perform calls; by default it delegates to the no-argument form.
         */
        Object inTX(Transaction tx) throws Exception {
            return inTX();
        }

    }

    /**
     * Makes perform suspend the caller's transaction and run the job in a new one.
     */
    abstract class RequiresNew
            extends Requires {

        boolean requiresNew() {
            return true;
        }

    }

    /**
     * Resolves each destination to its subscription lock, sorts the locks and nests synchronized
     * blocks in that order before running the job; a null collection runs the job without locks.
     */
    Object perform(Collection destinations, Requires job)
            throws JMSException {
        // A null collection means no destination locking.
        if (destinations == null) {
            return perform(job);
        }

        // Take the destination locks in sorted order.
        Object[] locks = new Object[destinations.size()];
        // The same array is reused: destinations are replaced in place by their locks.
        destinations.toArray(locks);
        for (int i = 0; i < locks.length; i++) {
            locks[i] = smanager.getLock((DestinationImpl) locks[i]);
        }
        // Sorting gives every caller the same acquisition order for overlapping lock sets;
        // Arrays.sort requires the lock objects to be mutually Comparable.
        Arrays.sort(locks);
        return perform(0, locks, job);
    }

    /**
     * Recursion holds locks[0..count-1] and takes locks[count]. Example: two locks a and b nest as
     * perform(0) holding a, perform(1) holding b, and perform(2) runs the job.
     */
    Object perform(int count, Object[] locks, Requires job)
            throws JMSException {

        // When every lock is held, or there are none, the job runs in its transaction.
        if (locks == null || count == locks.length) {
            return perform(job);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("LOCK " + locks[count]);
            }
            try {
                // Each lock is released as its level returns, in reverse order of acquisition.
                synchronized (locks[count]) {
                    return perform(count + 1, locks, job);
                }
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug("UNLOCK " + locks[count]);
                }
            }
        }
    }

    /**
     * Runs a job in a transaction: an existing one is joined unless the job requires a new one,
     * and a transaction begun here is committed on success and rolled back on failure.
     */
    Object perform(Requires job)
            throws JMSException {
        log.debug("perform >>");

        Object result = null;

        Transaction resume_tx = null; // return state

        try {
            // Null when the thread has no transaction.
            Transaction current = tm.getTransaction();
            Transaction inner = current; // new or old transaction
            boolean tm_commit = false;

            /* Supending */
            if (job.requiresNew()) {
                // suspend returns null when there was nothing to suspend, so nothing is resumed
                // later.
                resume_tx = tm.suspend();
                log.debug("suspend " + resume_tx);
                current = null;
            }
            /* Starting */
            if (current == null) {
                // tm_commit marks that this call owns the transaction and must end it; a joined
                // transaction is left for its owner.
                tm.begin();
                inner = tm.getTransaction();
                log.debug("begin " + inner);
                tm_commit = true;
            }


            /* Executing inner */
            try {
                // Only jobs begun here are rolled back on failure; a joined transaction is left to
                // its owner.
                result = job.inTX(inner);
            } catch (Exception ex) {
                // A rollback failure is logged and the job's exception is still thrown.
                if (tm_commit) {
                    log.debug("rollback " + inner);
                    try {
                        inner.rollback();
                    } catch (Exception rex) {
                        log.error("cannot roll back transaction", rex);
                    }
                }
                throw ex;
            }
            // Commit failures, such as RollbackException, reach the catch blocks below.
            if (tm_commit) {
                log.debug("commit " + inner);
                inner.commit();
            }

        } catch (JMSException ex) {
            // JMS exceptions pass through unchanged; other exceptions are converted by
            // Util.translate.
            throw ex;
        } catch (Exception ex) {
            throw Util.translate(ex);
        } finally {
            // Resuming in finally restores the caller's transaction after success and failure
            // alike.
            if (resume_tx != null) {
                try {
                    log.debug("resume " + resume_tx);
                    tm.resume(resume_tx);
                } catch (Exception ex) {
                    log.error("cannot resume transaction", ex);
                    // An exception thrown here replaces any exception already leaving the try
                    // block.
                    throw Util.translate(ex);
                }
            }
        }
        log.debug("<< perform");
        // The job's return value, or null for jobs that return nothing.
        return result;
    }
}
