/*
 * Queue kind of DestinationImpl: isTopic returns false, so a QueueImpl never equals a TopicImpl
 * that has the same name.
 */
package com.obnefen.eas.jms;

import javax.jms.Queue;

public class QueueImpl extends DestinationImpl implements Queue
{
	private static final long serialVersionUID = 7002L;

	public QueueImpl(String name)
	{
		super(name, false);
	}

	QueueImpl(String name, boolean temporary)
	{
		super(name, temporary);
	}

	boolean isTopic()
	{
		return false;
	}

	public String getQueueName()
	{
		return name;
	}

	public String toString()
	{
		return super.toString();
	}
}
