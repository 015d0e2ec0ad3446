package com.obnefen.eas.jms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.apache.log4j.Category;

/**
 * Implementation of base functionality for
 * JMS message producers.
 */
public abstract class MessageProducerImpl implements MessageProducer {

    /**
     * Shared by all producers; debug output is guarded where building the text costs a string
     * concatenation.
     */
    private static Category log = Category.getInstance(MessageProducerImpl.class);

    protected SessionImpl session;

	public SessionImpl getSession()
	{
		return session;
	}

    /**
     * Defaults apply to the send() forms that take no explicit delivery mode, priority or time to
     * live.
     */
    private int _delivery_mode = DeliveryMode.PERSISTENT;
    /**
     * Must stay within the 0..9 range enforced by checkPriority().
     */
    private int _priority = Message.DEFAULT_PRIORITY;
    /**
     * Zero means messages never expire: produce0() then sets expiration 0.
     */
    private long _time_to_live = 0;
    private boolean _disable_message_id = false;
    private boolean _disable_timestamp = false;


    // implementation

    /**
     * create a new MessageProducerImpl with the given
     * parent Session.
     */
    protected MessageProducerImpl(SessionImpl session) {
        this.session = session;
    }

    /**
     * close the producer.
     */
    public synchronized void close() throws JMSException {
        // Closing twice is harmless: the session is told only once.
        if (isClosed()) return;
        session.messageProducerClosing(this);
        // A null session is the closed flag; every getter and setter then throws through
        // checkIsClosed().
        session = null;
    }


    /**
     * return true if this producer is closed.
     */
    boolean isClosed() {
        return session == null;
    }


    /**
     * throw an exception if the producer is closed.
     */
    protected void checkIsClosed() throws JMSException {
        if (isClosed()) {
            throw new javax.jms.IllegalStateException(
                "producer is closed");
        }
    }


    /**
     * determine the delivery mode to be used on
     * message send.
     */
    public int getDeliveryMode() throws JMSException {
        checkIsClosed();
        return _delivery_mode;
    }

    public void setDeliveryMode(int mode) throws JMSException {
        checkIsClosed();
        checkDeliveryMode(mode);
        _delivery_mode = mode;
    }

    /**
     * check that the delivery mode is valid.
     */
    protected void checkDeliveryMode(int mode) throws JMSException {
        if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT) {
            throw new JMSException("illegal delivery mode");
        }
    }


    /**
     * get the  message priority level.
     */
    public int getPriority() throws JMSException {
        checkIsClosed();
        return _priority;
    }


    public void setPriority(int pri) throws JMSException {
        checkIsClosed();
        checkPriority(pri);
        _priority = pri;
    }


    protected void checkPriority(int pri) throws JMSException {
        if (pri < 0 || pri > 9) {
            throw new JMSException("priority " + pri + " is out of range [0..9]");
        }
    }


    protected void checkTimeToLive(long ttl) throws JMSException {
        if (ttl < 0L) {
            throw new JMSException("time to live value is out of range (negative)");
        }
    }


    /**
     * return the value of the Time to Live header.
     */
    public long getTimeToLive() throws JMSException {
        checkIsClosed();
        return _time_to_live;
    }


    /**
     * set the value of the Time to Live header.
     */
    public void setTimeToLive(long ttl) throws JMSException {
        checkIsClosed();
        checkTimeToLive(ttl);
        _time_to_live = ttl;
    }


    /**
     * get whether message id will be added to sent messages.
     */
    public boolean getDisableMessageID() throws JMSException {
        checkIsClosed();
        return _disable_message_id;
    }


    public void setDisableMessageID(boolean val) throws JMSException {
        checkIsClosed();
        _disable_message_id = val;
    }


    /**
     * determine whether messages will be timestamped on send.
     */
    public boolean getDisableMessageTimestamp() throws JMSException {
        checkIsClosed();
        return _disable_timestamp;
    }


    public void setDisableMessageTimestamp(boolean val) throws JMSException {
        checkIsClosed();
        _disable_timestamp = val;
    }


    /**
     * check that we have a valid destination.
     */
    protected void checkDestination(
            Destination destination) throws JMSException {
        DestinationImpl dest;
        try {
            // A null destination passes this cast, and the check below then dereferences it.
            dest = (DestinationImpl)destination;
        } catch (ClassCastException e) {
            // Destinations from other providers are rejected with a JMS exception rather than a
            // ClassCastException.
            throw new javax.jms.IllegalStateException(
                "foreign destination not allowed");
        }

        if (!dest.isValidForProduction(getSession().getConnection())) {
            throw new javax.jms.IllegalStateException(
                "destination is not valid");
        }
    }


    /**
     * prepare and send a message.
     */
    protected void produce(
            Destination destination,
            Message msg,
            int deliveryMode,
            int priority,
            long timeToLive) throws JMSException {

        if (log.isDebugEnabled()) {
            log.debug("produce "+msg);
        }

        // Both kinds of failure are rethrown unchanged; only the log level differs.
        try {
            produce0(destination, msg, deliveryMode, priority, timeToLive);
        } catch (JMSException ex) {
            log.debug("cannot send", ex);
            throw ex;
        } catch (RuntimeException ex) {
            log.error("cannot send", ex);
            throw ex;
        }
        
        if (log.isDebugEnabled()) 
        {
        	log.debug("produce finished");
        }
    }

    /**
     * prepare and send a message. for
     * internal use only
     */
    protected void produce0(
            Destination destination,
            Message msg,
            int deliveryMode,
            int priority,
            long timeToLive) throws JMSException {

        // All checks run before any header is written, so a rejected send leaves the message
        // untouched.
        checkIsClosed();
        checkDestination(destination);
        checkDeliveryMode(deliveryMode);
        checkPriority(priority);
        checkTimeToLive(timeToLive);

        // cast to a DestinationImpl is guaranteed to be ok
        // due to checkDestination() above
        DestinationImpl dest = (DestinationImpl) destination;

        msg.setJMSDestination(dest);
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);

        // Zero marks "clock not read yet", so expiration and timestamp share one reading. Example:
        // ttl 5000 read at 1000 gives expiration 6000 and timestamp 1000.
        long now = 0;
        // A time to live of 0 means no expiration, so the clock is not read here.
        if (timeToLive == 0) {
            msg.setJMSExpiration(0L);
        }
        else {
            now = System.currentTimeMillis();
            msg.setJMSExpiration(now + timeToLive);
        }
        if (!getDisableMessageTimestamp()) {
            if (now == 0) {
                now = System.currentTimeMillis();
            }
            msg.setJMSTimestamp(now);
        }
        if (!getDisableMessageID()) {
            msg.setJMSMessageID(getSession().createUniqueMessageID());
        }

        // All headers must be set before this line; the wire message is built from them here.
        JMSWireMessage message = JMSWireMessage.forMessage(msg);

        if (log.isDebugEnabled()) {
            log.debug(
                new StringBuffer("OUT:: produce ID=").append(msg.getJMSMessageID()).toString());
        }
        getSession().messageFromProducer(message);
    }


    /**
     * finalize this object.
     */
    protected void finalize() throws Throwable {
        // Closes a producer the caller forgot, so the session still gets messageProducerClosing();
        // close() ignores an already closed producer.
        super.finalize();
        close();
    }


    public abstract Destination getDestination() throws JMSException;

    abstract void checkExplicitDestination(
            Destination dest) throws JMSException, UnsupportedOperationException;


    // implementation of MessageProducer

    /**
     * send a message to a destination.
     * this is the general form of the send() message.
     */
    public void send(
            Destination dest, Message message) throws JMSException {
        // Sends naming a destination let the subclass accept or refuse it first.
        checkExplicitDestination(dest);
        produce(dest,
                message,
                getDeliveryMode(),
                getPriority(),
                getTimeToLive());
    }


    /**
     * send a message to a destination, specify all
     * parameters.
     */
    public void send(Destination dest,
                     Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive) throws JMSException {
        checkExplicitDestination(dest);
        produce(dest, message, deliveryMode, priority, timeToLive);
    }


    /**
     * send a message without specifying any parameters.
     */
    public void send(Message message) throws JMSException {
        // Uses the producer's own destination, so checkExplicitDestination() is not called.
        produce(getDestination(), message,
                getDeliveryMode(),
                getPriority(),
                getTimeToLive());
    }


    /**
     * send a message to the producer's destination,
     * specifying delivery mode, priority and time to live.
     */
    public void send(Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive) throws JMSException {
        produce(getDestination(), message, deliveryMode, priority, timeToLive);
    }

}
