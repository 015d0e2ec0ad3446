/*
 * Topic kind of DestinationImpl: isTopic returns true, so a TopicImpl never equals a QueueImpl
 * that has the same name.
 */
package com.obnefen.eas.jms;

import javax.jms.Topic;

public class TopicImpl extends DestinationImpl implements Topic
{
	private static final long serialVersionUID = 7004L;

	public TopicImpl(String name)
	{
		super(name, false);
	}

	TopicImpl(String name, boolean temporary)
	{
		super(name, temporary);
	}

	boolean isTopic()
	{
		return true;
	}

	public String getTopicName()
	{
		return name;
	}

	public String toString()
	{
		return super.toString();
	}
}
