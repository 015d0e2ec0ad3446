/*
 * Serializable holder that gathers published JMSWireMessage objects and Long acknowledgement ids.
 * Both collections stay null until the first add, so the getters return null when nothing was
 * added. The first bulk add keeps the caller's own collection, and later additions go into that
 * same object.
 */
package com.obnefen.eas.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class MessageWork implements Serializable
{
	private Collection published;
	private Collection acknowledged;

	public Collection getMessages()
	{
		return published;
	}

	public Collection getAcknowledgements()
	{
		return acknowledged;
	}

	public void addMessage(JMSWireMessage msg)
	{
		if (published == null)
		{
			published = new ArrayList();
		}

		published.add(msg);
	}

	public void addMessages(Collection msgColl)
	{
		if (published == null)
		{
			published = msgColl;
		}
		else
		{
			published.addAll(msgColl);
		}
	}

	public void addAcknowledgements(Collection idColl)
	{
		if (acknowledged == null)
		{
			acknowledged = idColl;
		}
		else
		{
			acknowledged.addAll(idColl);
		}
	}

	public void addAcknowledgement(Long id)
	{
		if (acknowledged == null)
		{
			acknowledged = new ArrayList();
		}

		acknowledged.add(id);
	}
}
