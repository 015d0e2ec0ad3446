package com.obnefen.eas.jms;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import org.apache.log4j.Category;

/**
 * Publisher bound to one topic. A null topic makes it an unidentified producer that needs a topic
 * on every publish.
 */
public class TopicPublisherImpl extends MessageProducerImpl
                               implements TopicPublisher
{
    /**
     * May be null, meaning no default topic. Every publish and explicit-destination check treats
     * null as "any topic allowed".
     */
    Topic topic;
    private static Category log = Category.getInstance(TopicPublisherImpl.class.getName());

    TopicPublisherImpl(SessionImpl sess, Topic topic)
    {
        super(sess);
        this.topic = topic;
    }

	/**
     * Gets the topic associated with this <CODE>TopicPublisher</CODE>.
     *
     * @return this publisher's topic
     *
     * @exception JMSException if JMS fails to get the topic for this topic
     *                        publisher
     *                        due to some internal error.
     */

	public Topic getTopic() throws JMSException
	{
        // The closed check comes first, so a closed publisher fails that way even when it has no
        // default topic.
        checkIsClosed();
        // Without a default topic there is nothing to return. Callers of publish(Message)
        // therefore get UnsupportedOperationException rather than a send to nowhere.
        if(topic == null){
            // only supported if a default was set by TopicSession.createPublisher()
            throw new UnsupportedOperationException();
        }
		return topic;
	}

	/**
     * Publishes a message to a topic for an unidentified message producer.
     * Uses a <CODE>TopicPublisher</CODE>'s default delivery mode, priority,
     * and time to live. 
     *
     * <P>Typically, a client creates a <CODE>TopicPublisher</CODE> specifying
     * a topic, just like it is always done in JMS 1.0.x. The client also has 
     * the option of creating a <CODE>TopicPublisher</CODE> without supplying 
     * a topic. In this case, a topic must be specified with every
     * <CODE>Publish</CODE>.
     *
     *
     * <P>A client can specify a default topic for a <CODE>TopicPublisher</CODE>
     * and then override it for a particular <CODE>publish</CODE>operation, in
     * as much as it is allowed by the semantics of the JMS Destination model,
     * The following rules, therefore, apply concerning the specified and
     * default topic:
     * <UL>     
     * <LI> If no topic is supplied to
     * the <CODE>TopicPublisher</CODE> constructor (for an unidentified
     * producer), a topic must be supplied with every <CODE>Publish</CODE>.
     * Supplying a topic in this case is supported but is optional.
     *
     * <LI> If a TopicPublisher
     * is constructed with a topic and a topic is supplied to a
     * <CODE>Publish</CODE> operation on that <CODE>TopicPublisher</CODE>,
     * then the topic
     * supplied to <CODE>Publish</CODE> must be the same as the topic
     * specified at creation time.
     * </UL>
     *
     * <P>NOTE: In some cases this last rule is overly conservative. For
     * example, if a <CODE>TopicPublisher</CODE> is created on a global
     * temporary topic, there is no easy way to acquire a reference to that
     * topic. Thus, there is no way to compare the specified topic with the
     * topic associated a <CODE>TopicPublisher</CODE>. Nonetheless, this case
     * must be supported for the JMS 1.0.x classes that create and delete
     * temporary topics.
     *
     * <P>There is no receiving equivalent of the topic variant of
     * the <CODE>Publish</CODE> method. That is, there is is no
     * <CODE>TopicSubscriber</CODE><CODE>receive</CODE>method that takes a
     * topic.
     *
     * @param topic    the topic to publish this message to
     * @param message    the message to publish
     *
     * @exception JMSException if JMS fails to publish the message due to
     *                        some internal error.
     * @exception InvalidDestinationException if a client uses this method
     *                   with
     *                   a <CODE>TopicPublisher</CODE> with an invalid topic.
     *
     * @see javax.jms.Message
     */

	public void publish(Topic topic, Message message)
	                 throws JMSException
	{
		// With a default topic, only that same topic, by equals, may be given here. The argument
		// must then be non-null, because equals is called on it. Without a default, any topic
		// passes.
		if(this.topic != null && !topic.equals(this.topic)){
			throw new InvalidDestinationException("wrong topic");
		}
        // The 5-argument overload repeats this check, so a wrong topic is rejected before the
        // producer's default mode, priority and time to live are read.
        publish(topic, message, getDeliveryMode(), getPriority(), getTimeToLive());
	}

	/**
     * Publishes a message to the topic. Uses the <CODE>TopicPublisher</CODE>'s
     * default delivery mode, priority, and time to live.
     *
     * <P>The message is sent to the topic specified as the <CODE>TopicPublisher</CODE>'s
     * default, if any, or to the topic specified in the <CODE>TopicPublisher<CODE>
     * constructor of no default topic was specified.
     *
     * @param message    the message to publish
     *
     * @exception JMSException if JMS fails to publish the message due to
     *                        some internal error.
     * @exception UnsupportedOperationException if the <CODE>TopicPublisher</CODE> was
     * created without a default destination and without a specified topic to send to <CODE>Send</CODE>.
     *
     * @see javax.jms.Message
     */


	public void publish(Message message)
	                 throws JMSException
	{
        // getTopic supplies the closed check and the no-default failure, so this overload needs no
        // checks of its own.
        publish(getTopic(), message, getDeliveryMode(), getPriority(), getTimeToLive());
	}

	/**
     * Publishes a message to a topic for an unidentified message producer,
     * specifying delivery mode, priority and time to live.
     *
     * <P>Typically, a client creates a <CODE>TopicPublisher</CODE> specifying 
     * a topic, just like it is always done in JMS 1.0.x. The client also has
     * the option of creating a <CODE>TopicPublisher</CODE> without supplying 
     * a topic. In this case, a topic must be specified with every
     * <CODE>Publish</CODE>. 
     *
     * <P>A client can specify a default topic for a <CODE>TopicPublisher</CODE>
     * and then override it for a particular <CODE>publish</CODE> operation, in
     * as much as it is allowed by the semantics of the JMS Destination model,
     * The following rules therefore apply:
     * The following rules, therefore, apply concerning the specified and
     * default topic:
     * <UL>
     * <LI> If no topic is supplied to
     * the <CODE>TopicPublisher</CODE> constructor (for an unidentified
     * producer), a topic must be supplied with every <CODE>Publish</CODE>.
     * Supplying a topic in this case is supported but is optional.
     *
     * <LI> If a TopicPublisher is constructed with a 
     * topic and a topic is supplied to a 
     * <CODE>Publish</CODE> operation on that <CODE>TopicPublisher</CODE>, 
     * then the topic
     * supplied to <CODE>Publish</CODE> must be the same as the topic
     * specified at creation time.
     * </UL>
     *
     * <P>NOTE: In some cases this last rule is overly conservative. For
     * example, if a <CODE>TopicPublisher</CODE> is created on a global
     * temporary topic, there is no easy way to acquire a reference to that
     * topic. Thus, there is no way to compare the specified topic with the
     * topic associated a <CODE>TopicPublisher</CODE>. Nonetheless, this case
     * must be supported for the JMS 1.0.x classes that create and delete
     * temporary topics.
     *
     *
     * <P>There is no receiving equivalent of the topic variant of the
     * <CODE>Publish</CODE> method. That is, there is is no
     * <CODE>TopicSubscriber</CODE><CODE>receive</CODE>method that takes a topic.
     *
     *
     * @param topic the topic to publish this message to
     * @param message the message to publish
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds)
     *
     * @exception JMSException if JMS fails to publish the message due to
     *                           some internal error.
     * @exception InvalidDestinationException if a client uses this method
     *                   with
     *                   a <CODE>TopicPublisher</CODE> with an invalid topic.
     * @see javax.jms.DeliveryMode
     * @see javax.jms.Message
    */

	public void publish(Topic topic, Message message,
	                 int deliveryMode, int priority, long timeToLive)
	                 throws JMSException
	{
        log.debug("publish");
        log.debug("publish " + message);
		// This is the check for callers that reach this overload directly. It must stay ahead of
		// produce so no message goes out to a foreign topic.
		if(this.topic != null && !topic.equals(this.topic)){
			throw new InvalidDestinationException("wrong topic");
		}
        produce(topic, message, deliveryMode, priority, timeToLive);
	}

	/**
     * Publishes a message to the topic, specifying delivery mode, priority, and time to live.
     *
     * <P>The message is sent to the topic specified as the <CODE>TopicPublisher</CODE>'s
     * default, if any, or to the topic specified in the <CODE>TopicPublisher<CODE>
     * constructor of no default topic was specified.
     *
     * @param message the message to publish
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds)
     *
     * @exception JMSException if JMS fails to publish the message due to
     *                        some internal error.
     * @exception UnsupportedOperationException if the <CODE>TopicPublisher</CODE> was
     *     created without a default destination and without a specified
     *     topic to send to <CODE>Send</CODE>.
     * @see javax.jms.Message
     */

	public void publish(Message message,
	                 int deliveryMode, int priority, long timeToLive)
	                 throws JMSException
	{
        // Same default-topic rules as publish(Message), with explicit QoS values.
        publish(getTopic(), message, deliveryMode, priority, timeToLive);
    }


	/**
	 * Shares getTopic's behaviour: it fails when closed and when no default topic exists.
	 */
	public Destination getDestination() throws JMSException {
		return getTopic();
	}

	/**
	 * Rule for sends through the generic producer path. With a default topic, any other
	 * destination is refused. This path refuses with UnsupportedOperationException, while publish
	 * refuses with InvalidDestinationException.
	 */
	void checkExplicitDestination(Destination someDestination)
	  throws UnsupportedOperationException, JMSException {

        // A null default accepts every destination, including null.
        if (topic != null && !topic.equals(someDestination))
            throw new UnsupportedOperationException("TopicPublisher can only send to " +
			  topic.getTopicName() +
			  " attempt to deliver explicitly to " + someDestination);
	}
}
