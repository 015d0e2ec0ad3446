package com.obnefen.eas.jms;

import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Topic consumer that holds its subscription flags. The flags are fixed at construction and only
 * read after that.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl
                                 implements TopicSubscriber
{
    TopicImpl topic;
    boolean noLocal;
    boolean durable;

	/**
	 * Internal accessor. Unlike getTopic it does no closed check, so it can still be used while
	 * tearing down a closed consumer.
	 */
	DestinationImpl getDestination() {
		return topic;
	}

	/**
     * Gets the topic associated with this subscriber.
     *
     * @return this subscriber's topic
     *
     * @exception JMSException if JMS fails to get the topic for this
     *   <CODE>TopicSubscriber</CODE>
     *                        due to an internal error.
     * @exception IllegalStateException if the consumer is closed.
     */

    public Topic getTopic() throws javax.jms.IllegalStateException
    {
        // Throws IllegalStateException once closed, as the JMS contract for getTopic requires.
        checkIsClosed();
        return topic;
    }

	/**
     * Gets the <CODE>TopicSubscriber</CODE>'s
     * <CODE>NoLocal</CODE> attribute.
     *
     * @return true if local messages are being ignored.
     *
     * @exception JMSException if JMS fails to get the
     *   <CODE>NoLocal</CODE> 
     *                        attribute for this <CODE>TopicSubscriber</CODE>
     *                        due to an internal error.
     * @exception IllegalStateException if the consumer is closed.
     */

	public boolean getNoLocal() throws javax.jms.IllegalStateException
	{
		// Like getTopic, this refuses once closed rather than reporting a stale flag.
		if(isClosed())
			throw new javax.jms.IllegalStateException("consumer is closed");
		return noLocal;
	}

    /**
     * Gets the <CODE>TopicSubscriber</CODE>'s
     * <CODE>Durable</CODE> attribute.
     *
     * @return <CODE>true</CODE> if this subscriber is durable,
     *         <CODE>false</CODE> if it is non-durable.
     *
     * @exception JMSException if JMS fails to get the
     *   <CODE>Durable</CODE>
     *                        attribute for this <CODE>TopicSubscriber</CODE>
     *                        due to an internal error.
     */


    public boolean getDurable() throws javax.jms.IllegalStateException
    {
        if(isClosed())
            throw new javax.jms.IllegalStateException("consumer is closed");
        return durable;
    }

    /**
     * Name and selector go to the base consumer. The flags are only stored here.
     */
    TopicSubscriberImpl(TopicImpl topic, String name,
                           String selector, boolean noLocal, boolean durable)
    {   
		super(name, selector);
        this.topic = topic;
        this.noLocal = noLocal;
        this.durable = durable;
    }

}
