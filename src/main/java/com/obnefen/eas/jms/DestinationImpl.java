package com.obnefen.eas.jms;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.Destination;

/**
 * Common part of QueueImpl and TopicImpl: a destination is its kind and its name, so two objects
 * naming the same queue are equal and serve as the same key in the provider's maps.
 */
public abstract class DestinationImpl implements Destination, Serializable
{
	private static final long serialVersionUID = 7001L;

	final String name;
	final boolean temporary;

	DestinationImpl(String name, boolean temporary)
	{
		this.name = name;
		this.temporary = temporary;
	}

	public String getName()
	{
		return name;
	}

	boolean isTemporary()
	{
		return temporary;
	}

	abstract boolean isTopic();

	boolean isQueue()
	{
		return !isTopic();
	}

	/**
	 * Named destinations may be used from any connection; temporary ones override these.
	 */
	public boolean isValidForConsumption(Connection conn)
	{
		return true;
	}

	public boolean isValidForProduction(Connection conn)
	{
		return true;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof DestinationImpl))
			return false;
		DestinationImpl dest = (DestinationImpl) other;
		return isTopic() == dest.isTopic() && name.equals(dest.name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return new StringBuffer(isTopic() ? "Topic[" : "Queue[").append(name).append(']').toString();
	}
}
