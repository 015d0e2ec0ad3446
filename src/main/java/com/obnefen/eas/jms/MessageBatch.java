/*
 * Carries wire messages and long acknowledgement values together as one serializable batch, built
 * either from given arrays or by copying two collections.
 */
package com.obnefen.eas.jms;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class MessageBatch implements Serializable
{
	public JMSWireMessage[] messages;
	public long[] acknowledgements;

	public
	MessageBatch (JMSWireMessage[] msgs, long[] acks)
	{
		messages = msgs;
		acknowledgements = acks;
	}

	public
	MessageBatch (Collection msgs, Collection acks)
	{
		if (msgs != null) {
			this.messages = new JMSWireMessage [msgs.size()];
			msgs.toArray(this.messages);
		}
		if (acks != null) {
			this.acknowledgements = new long [acks.size()];
			Iterator it = acks.iterator();
			int i = 0;
			while (it.hasNext()) {
				// Each element of acks must be a non-null Long, or the cast or unboxing throws.
				this.acknowledgements[i++] = ((Long)it.next()).longValue();
			}
		}
	}
}
