/*
 * Message producer that may be bound to one queue at construction. Every send overload ends in the
 * five-argument send, which passes to produce. Overloads without delivery arguments fill in the
 * producer's default delivery mode, priority and time to live. A sender built with a null queue
 * must name the queue on each send.
 */
package com.obnefen.eas.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;

import org.apache.log4j.Category;

public class QueueSenderImpl
extends MessageProducerImpl implements QueueSender {
    void checkExplicitDestination(Destination dest)
    throws UnsupportedOperationException, JMSException {
        // An unbound sender accepts any destination; a bound one accepts only its own queue,
        // compared with equals.
        if (queue != null) {
            if (!queue.equals(dest)) {
                throw new UnsupportedOperationException("QueueSender can "+
                    "only send to "+queue.getQueueName()+" attempt to "+
                    "deliver explicitly to "+dest);
            }
        }
    }
    
    public javax.jms.Queue getQueue() throws JMSException {
        checkIsClosed();
        // With no bound queue the send(msg) forms fail here too, since they obtain the queue from
        // this method.
        if (queue == null) throw new UnsupportedOperationException();;
        return queue;
    }
    
    public void
	send(javax.jms.Queue queue,
             javax.jms.Message msg,
             int deliveryMode, int priority,
             long timeToLive)
        throws JMSException {
        log.debug("send");
        log.debug("send "+msg);
	produce(queue, msg, deliveryMode, priority, timeToLive);
    }
    
    public void send(javax.jms.Message msg) throws JMSException  {
	send(getQueue(), msg,
	    getDeliveryMode(), getPriority(), getTimeToLive());
    }
    public void
	send(javax.jms.Message msg,
             int deliveryMode, int priority,
             long timeToLive)
        throws JMSException  {
	send(getQueue(), msg, deliveryMode, priority, timeToLive);
    }
    
    public void
	send(javax.jms.Queue queue,
             javax.jms.Message msg)
        throws JMSException  {
	// Same rule as checkExplicitDestination, checked before the defaults are filled in.
	if (this.queue != null && !this.queue.equals(queue)) {
            throw new UnsupportedOperationException();
        }
	send(queue, msg,
	    getDeliveryMode(), getPriority(), getTimeToLive());
    }
    
    protected QueueSenderImpl(SessionImpl sess, Queue queue) {
        super(sess); this.queue = queue;
    }
    
    
    public Destination getDestination() throws JMSException { return getQueue(); }
    
    
    
    Queue queue;
    

    private static Category log;
    /*package*/ static Class cachedClass;

    static {
        // Loads this class by name only to name the log4j category used by send.
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.obnefen.eas.jms.QueueSenderImpl");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        log = Category.getInstance(cachedClass.getName());
    }

   
    
}
