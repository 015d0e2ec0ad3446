package com.obnefen.eas.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class
TopicConnectionImpl
	extends ConnectionImpl
	implements TopicConnection
{
	/**
	 * Package private; instances are created by the connection factory.
	 */
	TopicConnectionImpl() throws JMSException
    	{
		super(true);
	}

	/**
	 * Creates a TopicSession object.
	 *
	 * @param transacted - If <CODE>true</CODE>, the session is transacted. 
	 * @param acknowledgeMode - the acknowledge mode of the session.
	 *
	 * @exception JMSException - if JMS implementation for Java fails to create an TopicSession object due to some internal error; 
	 */
	public TopicSession createTopicSession( boolean transacted, int acknowledgeMode ) throws JMSException
	{
		return (SessionImpl) createSession( transacted, acknowledgeMode );
	}
}
