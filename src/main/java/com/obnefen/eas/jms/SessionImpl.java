/*
 * A JMS session that acts as either a queue session or a topic session, chosen by the owning
 * connection's kind flag. Transactions, acknowledgement and the handling of produced and consumed
 * messages go to an AbstractSessionControl, so setSessionControl and setConnection must run before
 * most other calls. It creates messages, destinations, producers, consumers and browsers, and
 * keeps the children in sets so that close() can shut them down. For listener delivery,
 * assignMessage queues wire messages, setAcknowledgeTarget picks the acknowledgement target, and
 * run() sends each message through beforeConsumption, the listener and afterConsumption.
 */
package com.obnefen.eas.jms;

import com.obnefen.util.SmallSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Category;

/**
 * <code>Session</code> implementation.
 *
 */
public class SessionImpl
    implements  javax.jms.Session,
                javax.jms.QueueSession,
                javax.jms.TopicSession
{











    // state data

    AbstractSessionControl    control;

    // session kind, taken from the owning connection

    boolean
    isTopicSession()
    {
        // a connection kind of true denotes a topic connection
        return connection.kind;
    }

    /**
     * This is the negation of the connection's kind flag, so exactly one of the two kind checks is
     * true for any session.
     */
    boolean
    isQueueSession()
    {
        return !connection.kind;
    }

    /**
     * Print the details of this <code>SessionImpl</code>.
     * @return a <code>java.lang.String</code> object.
     */

    public String
    toString()
    {
        // Builds strings such as "QueueSession[AUTO]" or "TopicSession[XA]".
        StringBuffer sb = new StringBuffer();

        if (isTopicSession())   sb.append("TopicSession");
        else                    sb.append("QueueSession");

        sb.append('[');

        // XA is tested before transacted, so an XA-aware transacted session shows only "XA"; the
        // acknowledge mode is shown only when neither applies.
        if (    control.isXAAware()) sb.append("XA");
        else if (control.getTransacted()) sb.append("TX");
        else {

            try {
                // A mode outside the three listed cases appends nothing, which gives empty
                // brackets, e.g. "QueueSession[]".
                int i = control.getAcknowledgeMode();

                switch (i) {
                case Session.AUTO_ACKNOWLEDGE:
                    sb.append("AUTO");
                    break;
                case Session.CLIENT_ACKNOWLEDGE:
                    sb.append("CLIENT");
                    break;
                case Session.DUPS_OK_ACKNOWLEDGE:
                    sb.append("DUPS");
                    break;
                }
            }

            catch (JMSException jmse) {
                // A failure while reading the mode is shown as "<EX>" instead of being thrown, so
                // toString never raises JMSException.
                sb.append("<EX>");
            }

        }

        sb.append(']');

        return sb.toString();
    }

    // --------------------------
    // control package routines
    // --------------------------

    void
    setSessionControl(AbstractSessionControl ctrl)
    {
        // Most public methods dereference control without a null check, so this must be called
        // before the session is used.
        control = ctrl;
    }

    // ------------------------------------------
    // methods to be build using 'control' data
    // ------------------------------------------

    /**
     * Indicates whether the session is in transacted mode.
     * @return a <code>boolean</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public boolean
    getTransacted()
        throws JMSException
    {
        // The open check comes first, so a closed session throws IllegalStateException before
        // control is consulted.
        checkOpen();
        return control.getTransacted();
    }

    /**
     * Acknowledgment mode of the session.
     * @return an <code>int</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public int
    getAcknowledgeMode()
        throws JMSException
    {
        // Reads the mode straight from control and does not call checkOpen, so it still answers
        // after close().
        return control.getAcknowledgeMode();
    }

















    // --------
    // methods
    // --------

    ConnectionImpl getConnection() {
        return connection;
    }
    /**
     * The connection also fixes the session kind, because isTopicSession reads its kind flag.
     */
    void setConnection(ConnectionImpl connection) {
        this.connection = connection;
    }

    // the mode of this session (consumption)
    private int consumptionMode = ConsumptionMode.NONE;

    int
    getConsumptionMode()
    {
        return consumptionMode;
    }

    /**
     * NONE may always be set, any mode may be set from NONE, and setting the current mode again is
     * accepted. Only a switch between two different non-NONE modes throws. Example: current
     * RECEIVE, requested LISTEN gives "concurrent receive".
     */
    void
    setConsumptionMode(int mode)
        throws javax.jms.IllegalStateException
    {
        if (    consumptionMode != ConsumptionMode.NONE    &&
                mode != ConsumptionMode.NONE               &&
                consumptionMode != mode) {
            // The message names the mode that is already active, not the mode being requested.
            if (consumptionMode == ConsumptionMode.RECEIVE) {
                throw new javax.jms.IllegalStateException(
                    "concurrent receive");
            } else if (consumptionMode == ConsumptionMode.LISTEN) {
                throw new javax.jms.IllegalStateException(
                    "concurrent listen");
            }
        }

        // Reached in every case that does not conflict, including a reset to NONE.
        consumptionMode = mode;
    }

    void
    beforeConsumption(MessageImpl msg)
        throws JMSException
    {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("beforeConsumption ")
                .append(this).append(" ").append(msg).toString());
        }


        // set timestamp
        boolean ro = msg.isPropsReadOnly();

        // Clears the read-only flag for a moment so that the receive timestamp can be written. The
        // finally block puts back the caller's original flag, even when writing fails.
        try {
            msg.setPropsReadOnly(false);
            msg.setLongProperty("JMSXRcvTimestamp",
                System.currentTimeMillis());
        } catch (JMSException ex) {
            // The failure becomes an InternalError, an Error, so callers that catch only
            // JMSException will not catch it.
            throw new InternalError ("cannot set property");
        } finally {
            msg.setPropsReadOnly(ro);
        }

        // control sees the message only after JMSXRcvTimestamp has been set.
        control.beforeConsumption(msg);
    }

    void
    afterConsumption(MessageImpl msg)
        throws JMSException
    {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("afterConsumption ")
                .append(this).append(" ").append(msg).toString());
        }

        // The exception is logged at debug level and thrown again unchanged.
        try {
            control.afterConsumption(msg);
        } catch (JMSException ex) {
            log.debug("afterConsumption yields exception", ex);
            throw ex;
        }
    }

    void
    onConsumption(MessageImpl msg)
        throws JMSException
    {
        // If beforeConsumption throws, afterConsumption is skipped for that message.
        beforeConsumption(msg);
        afterConsumption(msg);
    }

    public String
    createUniqueMessageID()
        throws JMSException
    {
        checkOpen();
        // ID generation belongs to the connection, so IDs are created at connection scope, not per
        // session.
        return getConnection().createUniqueMessageID();
    }

    public final void
    acknowledge(MessageImpl msg)
        throws JMSException
    {
        checkOpen();
        // The open check comes first, then control carries out the acknowledgement.
        control.acknowledge(msg);
    }

    final boolean
    isXAAware()
    {
        return control.isXAAware();
    }

    final void
    messageFromProducer(JMSWireMessage msg)
        throws JMSException
    {
        // Logging comes before checkOpen, so a call on a closed session is still logged before it
        // throws.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("messageFromProducer ")
                .append(this).append(" ").append(msg).toString());
        }

        checkOpen();
        // A message from one of this session's producers goes to control, which decides how it is
        // sent or buffered.
        control.messageFromProducer(msg);
    }

    // --------
    // methods
    // --------

    public final void
    commit()
        throws JMSException
    {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("commit ")
                .append(this).toString());
        }

        checkOpen();
        // The commit is done by control; this method only logs and checks that the session is
        // open.
        control.commit();
    }

    public final void
    rollback()
        throws JMSException
    {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("rollback ")
                .append(this).toString());
        }

        checkOpen();
        // As with commit, control does the rollback after the open check.
        control.rollback();
    }

    public final void
    recover()
        throws JMSException
    {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("recover ")
                .append(this).toString());
        }

        checkOpen();
        // control handles redelivery of unacknowledged messages; this method adds only logging and
        // the open check.
        control.recover();
    }

















































    // message factory methods

    public javax.jms.BytesMessage
    createBytesMessage()
        throws JMSException
    {
        // Each factory method checks that the session is open and then returns a new, empty
        // message object.
        checkOpen();
        return new BytesMessageImpl();
    }

    public javax.jms.MapMessage
    createMapMessage()
        throws JMSException
    {
        checkOpen();
        return new MapMessageImpl();
    }

    public javax.jms.Message
    createMessage()
        throws JMSException
    {
        checkOpen();
        return new PlainMessageImpl();
    }

    public javax.jms.ObjectMessage
    createObjectMessage()
        throws JMSException
    {
        checkOpen();
        return new ObjectMessageImpl();
    }

    public javax.jms.ObjectMessage
    createObjectMessage(java.io.Serializable object)
        throws JMSException
    {
        checkOpen();
        ObjectMessageImpl msg = new ObjectMessageImpl();
        // The payload is set on the new message before it is returned.
        msg.setObject(object);
        return msg;
    }

    public javax.jms.StreamMessage
    createStreamMessage()
        throws JMSException
    {
        checkOpen();
        return new StreamMessageImpl();
    }

    public javax.jms.TextMessage
    createTextMessage()
        throws JMSException
    {
        checkOpen();
        return new TextMessageImpl();
    }

    public javax.jms.TextMessage
    createTextMessage(String text)
        throws JMSException
    {
        checkOpen();
        TextMessageImpl msg = new TextMessageImpl();
        // The text is stored before the message is returned.
        msg.setText(text);
        return msg;
    }

    // state data

    boolean                       isOpen = true;

    // unpublished check method

    protected void
    checkOpen()
        throws javax.jms.IllegalStateException
    {
        // isOpen is cleared only by close(), after which every method that calls this check
        // throws.
        if (!isOpen) {
            throw new javax.jms.IllegalStateException(
                "session is closed");
        }
    }

    // resources closed together with the session

    Set          consumers = new SmallSet();
    /**
     * Each set is filled by a create method, shrunk by the matching *Closing callback, and set to
     * null during close().
     */
    Set          producers = new SmallSet();
    Set          browsers  = new SmallSet();
    /**
     * The callback that run0 uses for every assigned message.
     */
    MessageListener      listener;

    // close() method

    /**
     * Closes this session.
     * @exception JMSException if a provider error occurs.
     */

    public synchronized void
    close()
        throws JMSException
    {
        // A second close returns here at once, so repeated calls, including the one from finalize,
        // do nothing.
        if (!isOpen) return;

        // Cleared before teardown so that checkOpen rejects new operations while the children are
        // closing.
        isOpen = false;

        Iterator it = consumers.iterator();
        // The field is set to null before the children close, so the messageConsumerClosing
        // callbacks that c.close() may trigger skip their removal and the set is not changed
        // during iteration.
        consumers = null;

        while (it.hasNext()) {
            MessageConsumerImpl c = (MessageConsumerImpl) it.next();

            try {
                // The connection is deregistered here because the callback skips that step while
                // consumers is null. Exceptions are swallowed so the remaining children still
                // close.
                c.close();
                connection.removeMessageConsumer(c);
            } catch (JMSException ie) {}
        }

        it = producers.iterator();
        // Set to null for the same reason as consumers, so messageProducerClosing leaves the set
        // alone while it is iterated.
        producers = null;

        while (it.hasNext()) {
            MessageProducerImpl p = (MessageProducerImpl) it.next();

            try {
                p.close();
            } catch (JMSException ie) {}
        }

        it = browsers.iterator();
        // Set to null so that messageBrowserClosing does not change the set during iteration.
        browsers = null;

        while (it.hasNext()) {
            QueueBrowserImpl b = (QueueBrowserImpl) it.next();

            try {
                b.close();
            } catch (JMSException ie) {}
        }

        // control is told after every child has closed, and the connection drops this session
        // last.
        control.sessionClosed();
        getConnection().sessionClosed(this);
    }

    synchronized void
    messageConsumerClosing(MessageConsumerImpl consumer)
        throws JMSException
    {
        // A null set means close() is already iterating and will deregister the consumer, so the
        // callback does nothing.
        if (consumers != null) {
            consumers.remove(consumer);
            connection.removeMessageConsumer(consumer);
        }
    }

    synchronized void
    messageProducerClosing(MessageProducerImpl producer)
        throws JMSException
    {
        // Skipped during close(), when producers has been set to null.
        if (producers != null) {
            producers.remove(producer);
        }
    }

    synchronized void
    messageBrowserClosing(QueueBrowserImpl browser)
        throws JMSException
    {
        // Skipped during close(), when browsers has been set to null.
        if (browsers != null) {
            browsers.remove(browser);
        }
    }


    private ConnectionImpl               connection;
    /**
     * True only while run() is executing; setAcknowledgeTarget refuses changes while it is set.
     */
    boolean                              running      = false;

    // logging

    static Category              log;
    static Class logClass;

    static {
        // The class object is found once and cached in logClass, and the log category is named
        // after it. ClassNotFoundException is turned into NoClassDefFoundError.
        Class c = logClass;
        if (c == null) {
            try {
                c = Class.forName("com.obnefen.eas.jms.SessionImpl");
            } catch (java.lang.ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            logClass = c;
        }
        log = Category.getInstance(c.getName());
    }


    // package internal methods and fields
    void
    setAcknowledgeTarget(AcknowledgeTarget ack)
        throws JMSException
    {
        // The acknowledge target cannot change while run() is delivering messages.
        if (running) {
            throw new javax.jms.IllegalStateException(
                "concurrent processing");
        }

        this.ack = ack;
    }

    void
    assignMessage(JMSWireMessage msg)
    {
        // The list is created on the first assignment, and messages build up until run0 clears
        // them.
        if (assignedMessages == null)
            assignedMessages = new java.util.ArrayList();

        assignedMessages.add(msg);
    }

    // public methods

    /**
     * Process a <code>MessageListener</code> callback.
     */

    public synchronized void
    run()
    {
        // conditions

        if (running) throw new InternalError("concurrent processing");

        // The flag is set inside the try block, so the finally block resets it even when run0
        // throws. run is synchronized, so if a listener calls run again on the same thread, it
        // sees running as true and gets InternalError.
        try {
            running = true;
            run0();
        }


        finally {
            running = false;
        }
    }

    // implementation details


    ArrayList                     assignedMessages;
    AcknowledgeTarget             ack;

    /**
     * Delivers the assigned messages in insertion order to the current listener. It relies on
     * assignMessage having created the list.
     */
    public void
    run0()
    {

























            // size() is read again on each pass, so the loop uses the list as it stands at each
            // step.
            for (int i = 0; i < assignedMessages.size(); i++) {
                JMSWireMessage wmsg = (JMSWireMessage)
                    assignedMessages.get(i);

                MessageImpl     msg = null;

                try {
                    // A message that cannot be unpacked is logged and skipped; the rest of the
                    // batch is still delivered.
                    msg = wmsg.toMessage();
                } catch (javax.jms.JMSException ex) {
                    log.error("unpacking JMSWireMessage - discarded",
                        ex);
                    continue;
                }

                // Every message in the batch gets the target that was current when run started,
                // because setAcknowledgeTarget is blocked until then.
                msg.setAcknowledgeTarget(ack);

                try {
                    beforeConsumption(msg);

                    try {

                        // A RuntimeException from the listener is logged so that afterConsumption
                        // still runs for this message.
                        listener.onMessage(msg);
                    }

                    catch (RuntimeException ex) {
                        log.error("exception during message dispatch", ex);
                    }

                    afterConsumption(msg);
                }

                catch (JMSException ex) {
                    // A JMSException from either hook is logged as a warning, and the loop goes on
                    // to the next message.
                    log.warn("exception during message dispatch", ex);
                }
            } // for

            // The list is cleared after the loop, so each message, whether delivered or skipped,
            // is processed in only one run.
            assignedMessages.clear();
    }

    // M E S S A G E   L I S T E N E R

    /**
     * Set the message listener used for callback.
     * @param listener a <code>javax.jms.MessageListener</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public void
    setMessageListener(javax.jms.MessageListener listener)
        throws JMSException
    {
        checkOpen();
        // Takes effect for the next run0 batch; no consumer is told about the change.
        this.listener = listener;
    }

    /**
     * Get the current message listener.
     * @return a <code>javax.jms.MessageListener</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public javax.jms.MessageListener
    getMessageListener()
        throws JMSException
    {
        checkOpen();
        return listener;
    }

    /**
     * Closes this session when it is garbage collected.
     * @exception Throwable if an error occurs.
     */

    protected void
    finalize()
        throws Throwable
    {
        super.finalize();
        // close() returns early on an already closed session, so finalization after an explicit
        // close adds nothing.
        close();
    }

    // static method

    static QueueImpl
    checkQueue(javax.jms.Queue q)
        throws javax.jms.InvalidDestinationException
    {
        // Only this provider's QueueImpl is accepted. null also fails the instanceof test and gets
        // the same InvalidDestinationException.
        if ((!(q instanceof QueueImpl)) || (q == null)) {
            throw new javax.jms.InvalidDestinationException(
                "Foreign Queue object");
        }
        else return (QueueImpl) q;
    }

    static TopicImpl
    checkTopic(javax.jms.Topic q)
        throws javax.jms.InvalidDestinationException
    {
        // The same rule for topics: only TopicImpl passes, and null or foreign topics throw.
        if ((!(q instanceof TopicImpl)) || (q == null)) {
            throw new javax.jms.InvalidDestinationException(
                "Foreign Topic object");
        }
        else return (TopicImpl) q;
    }

    // ------
    // topic
    // ------

    /**
     * Create a <code>Topic</code> identity object.
     * @param name a <code>java.lang.String</code> topic name.
     * @return a <code>javax.jms.Topic</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public javax.jms.Topic
    createTopic(String name)
        throws JMSException
    {
        checkOpen();

        // Topics can only be created in a topic session.
        if (isQueueSession()) {
            throw new javax.jms.IllegalStateException(
                "operation not allowed using a TopicSession");
        }

        return (javax.jms.Topic) new TopicImpl(name);
    }

    /**
     * Create a durable subscription without a message selector.
     *
     * @param t a <code>javax.jms.Topic</code> topic identity object.
     * @param name a <code>java.lang.String</code> consumer identity.
     * @return a <code>TopicSubscriber</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public javax.jms.TopicSubscriber
    createDurableSubscriber(
        javax.jms.Topic t,
        String name
        )
        throws JMSException
    {
        // The same as the full form with no selector and noLocal set to false.
        return createDurableSubscriber(t, name, null, false);
    }

    /**
     * Create a durable subscription.
     *
     * @param t a <code>javax.jms.Topic</code> topic identity object.
     * @param name a <code>java.lang.String</code> consumer identity.
     * @param selector a <code>java.lang.String</code> message
     * selector.
     * @param noLocal a <code>boolean</code> value.
     * @return a <code>TopicSubscriber</code> value.
     * @exception JMSException if a provider error occurs.
     * @see createDurableSubscriber
     */

    public javax.jms.TopicSubscriber
    createDurableSubscriber(
        javax.jms.Topic t,
        String name,
        String selector,
        boolean noLocal
        )
        throws JMSException
    {
        // A durable subscription needs a name, so null is rejected with IllegalArgumentException
        // before delegation.
        if (name == null) {
            throw new java.lang.IllegalArgumentException("null subscription name");
        }
        // durable=true is the only difference between this path and createSubscriber.
        return createAnySubscriber(t, name, selector, noLocal, true);
    }

    /**
     * Create a <code>TemporaryTopic</code> object.
     * @return a <code>javax.jms.TemporaryTopic</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public javax.jms.TemporaryTopic
    createTemporaryTopic()
        throws JMSException
    {
        checkOpen();

        if (isQueueSession()) {
            throw new javax.jms.IllegalStateException(
                "cannot create temporary topics using a QueueSession");
        }

        // The temporary topic is tied to this session's connection.
        return new TemporaryTopicImpl(getConnection());
    }

    // --------------------
    // topic or queue user
    // --------------------

    public TopicSubscriber
    createAnySubscriber(
        Topic       t,
        String      name,
        String      selector,
        boolean     noLocal,
        boolean     durable
        )
        throws JMSException
    {

        // Shared by the durable and non-durable topic paths; name is null for non-durable
        // subscribers.
        checkOpen();

        // Only durable subscriptions are refused in a queue session; non-durable subscribers pass
        // this check.
        if (durable && isQueueSession()) {
            throw new javax.jms.IllegalStateException(
                "cannot create durable subscribers using a QueueSession");
        }

        TopicImpl         topic = checkTopic(t);
        ConnectionImpl    connection = getConnection();






































        // The topic must accept consumption on this connection.
        if (!topic.isValidForConsumption(connection))
            throw new JMSException("Topic is not valid for this connection");







        // Tests the caller's original object, so a temporary topic cannot back a durable
        // subscription.
        if (durable && t instanceof TemporaryDestination)
            throw new JMSException(
                "cannot create durable subscription for a temporary destination");

        // The order is: create, attach the session, register with the connection, track for
        // close(), and then start if the connection is running.
        TopicSubscriberImpl sub =
            new TopicSubscriberImpl(topic, name, selector,
            noLocal, durable);
        ((MessageConsumerImpl) sub).setSession(this);
        connection.addTopicConsumer(sub, name, topic,
            noLocal, selector, durable);
        consumers.add(sub);

        // If the connection is not running, the subscriber is not started here.
        if (connection.isRunning()) {
            ((MessageConsumerImpl) sub).startConsumption();
        }

        return (javax.jms.TopicSubscriber) sub;
    }

    /**
     * Unregister an existing durable subscription with the specified
     * name.
     * @param name a <code>java.lang.String</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public void
    unsubscribe(String name)
        throws JMSException
    {
        checkOpen();

        // A null name throws InvalidDestinationException here, while createDurableSubscriber
        // throws IllegalArgumentException.
        if (name == null) {
            throw new javax.jms.InvalidDestinationException(
                    "null subscription name");
        }

        if (isQueueSession()) {
            throw new javax.jms.IllegalStateException(
                "cannot unsubscribe using a QueueSession");
        }



















        ConnectionImpl connection = getConnection();





        // The subscription is removed remotely through the provider session; a null provider
        // session means there is no link to the provider.
        JMSProviderSession server = connection.getJMSProviderSession();

        if (server != null) {
            try {
                server.unsubscribe(name);
            }
            catch (java.rmi.RemoteException ex) {
                // The RemoteException is kept as the linked exception so callers can see the
                // remote cause.
                JMSException jex = new JMSException("cannot unsubscribe");
                jex.setLinkedException(ex);
                throw jex;
            }
        }


        else {
            throw new JMSException(
                "cannot connect to JMS provider");
        }
    }

    // -----
    // queue
    // -----

    public javax.jms.Queue
    createQueue(String name)
        throws JMSException
    {
        checkOpen();

        // Queue creation is refused in a topic session.
        if (isTopicSession()) {
            throw new javax.jms.IllegalStateException(
                "operation not allowed using a QueueSession");
        }

        return (javax.jms.Queue) new QueueImpl(name);
    }

    public javax.jms.TemporaryQueue
    createTemporaryQueue()
        throws JMSException
    {
        checkOpen();

        if (isTopicSession()) {
            throw new javax.jms.IllegalStateException(
                "operation not allowed using a QueueSession");
        }

        // The temporary queue is tied to this session's connection.
        return new TemporaryQueueImpl(getConnection());
    }

    /**
     * Create a <code>javax.jms.QueueBrowser</code> instance for
     * browsing messages on the <code>Queue</code> object.
     * @param q a <code>javax.jms.Queue</code> object.
     * @return a <code>javax.jms.QueueBrowser</code> value.
     * @exception JMSException if a provider error occurs.
     */

    public javax.jms.QueueBrowser
    createBrowser(javax.jms.Queue q)
        throws JMSException
    {
        // The same as the selector form with no selector.
        return createBrowser(q, null);
    }

    /**
     * Create a <code>javax.jms.QueueBrowser</code> instance for
     * browsing messages made available for browsing on the
     * <code>Queue</code> object.
     * @param q a <code>javax.jms.Queue</code> object.
     * @param selector a <code>java.lang.String</code> message
     * selection criteria.
     * @return a <code>javax.jms.QueueBrowser</code> value.
     * @exception JMSException if a provider error occurs.
     * @see createBrowser
     */

    public javax.jms.QueueBrowser
    createBrowser(javax.jms.Queue q, String selector)
        throws JMSException
    {
        checkOpen();

        if (isTopicSession()) {
            throw new javax.jms.IllegalStateException(
                "operation not allowed using a QueueSession");
        }

        // The browser is added to browsers so that close() closes it.
        QueueBrowser result = new QueueBrowserImpl(this, checkQueue(q), selector);
        browsers.add(result);
        return result;
    }

    public TopicSubscriber
    createSubscriber(Topic t)
        throws JMSException
    {
        // A non-durable subscriber with no selector and noLocal set to false.
        return createSubscriber(t, null, false);
    }

    public TopicSubscriber
    createSubscriber(Topic t, String selector, boolean noLocal)
        throws JMSException
    {
        // A null name and durable=false make this a non-durable subscription.
        return   createAnySubscriber(t, null, selector, noLocal, false);
    }

    public TopicPublisher
    createPublisher(Topic t)
        throws JMSException
    {
        checkOpen();

        // A null topic is accepted; a non-null topic must be a TopicImpl.
        if (t!=null) {
            if (!(t instanceof TopicImpl))
                throw new InvalidDestinationException("foreign topic object");
        }

        TopicPublisher pub = new TopicPublisherImpl(this, t);
        // Tracked in producers so that close() closes it.
        producers.add(pub);
        return pub;
    }

    public javax.jms.QueueReceiver
    createReceiver(javax.jms.Queue q)
        throws JMSException
    {
        // The same as the selector form with no selector.
        return createReceiver(q, null);
    }

    public javax.jms.QueueReceiver
    createReceiver(javax.jms.Queue q, String selector)
        throws JMSException
    {
        checkOpen();

        // Unlike createAnySubscriber, this path does not check the session kind.
        QueueImpl         queue = checkQueue(q);
        ConnectionImpl    connection = getConnection();






































        // The queue must accept consumption on this connection.
        if (!queue.isValidForConsumption(connection))
            throw new JMSException("Queue is not valid for this connection");






        // The same sequence as the subscriber path: create, attach the session, register, track,
        // and then start if the connection is running.
        QueueReceiverImpl      sub =
            new QueueReceiverImpl(queue, null, selector);
        ((MessageConsumerImpl) sub).setSession(this);
        connection.addQueueConsumer(sub, queue, selector);
        consumers.add(sub);

        if (connection.isRunning()) {
            ((MessageConsumerImpl) sub).startConsumption();
        }

        return (javax.jms.QueueReceiver) sub;
    }

    public javax.jms.QueueSender
    createSender(javax.jms.Queue q)
        throws JMSException
    {
        checkOpen();
        // The destination is passed on without the checkQueue test.
        QueueSender pub = new QueueSenderImpl(this, q);
        producers.add(pub);
        return pub;
    }

    // generic destination methods

    public MessageProducer
    createProducer(javax.jms.Destination dest)
        throws JMSException
    {


        // Anything that is not a Topic is cast to Queue, so null goes to createSender, and a
        // destination that is neither type throws ClassCastException.
        if (dest instanceof javax.jms.Topic) {
            return createPublisher((Topic) dest);
        } else {
            return createSender((Queue) dest);
        }
    }

    public MessageConsumer
    createConsumer(javax.jms.Destination dest)
        throws JMSException
    {


        if (dest instanceof javax.jms.Topic) {
            // Non-topic destinations become queue receivers; a null goes on to createReceiver,
            // where checkQueue rejects it.
            return createSubscriber((Topic) dest);
        } else {
            return createReceiver((Queue) dest);
        }
    }

    public MessageConsumer
    createConsumer(javax.jms.Destination dest, String selector)
        throws JMSException
    {


        if (dest instanceof javax.jms.Topic) {
            // noLocal is false on the topic path; the queue path has no such flag.
            return createSubscriber((Topic) dest, selector, false);
        } else {
            return createReceiver((Queue) dest, selector);
        }
    }

    public MessageConsumer
    createConsumer(javax.jms.Destination dest, String selector, boolean noLocal)
        throws JMSException
    {


        if (dest instanceof javax.jms.Topic) {
            return createSubscriber((Topic) dest, selector, noLocal);
        } else {
            // noLocal is passed only on the topic path and is dropped for queues.
            return createReceiver((Queue) dest, selector);
        }
    }
}
