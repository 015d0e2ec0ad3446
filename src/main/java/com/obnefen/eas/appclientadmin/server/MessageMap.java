/*
 * Keeps published messages together with the time they were added. It hands each polling client
 * the messages newer than its last poll that are either broadcast or addressed to it, and it drops
 * messages older than a timeout. One lock on the set guards adds, reads and collection.
 */
package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.Message;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * MessageMap is used by the AppClientAdministrator to keep track of messages to specific clients and their
 * age in the "negative cache", meaning the list of unsent/uncought message to clients.
 *
 */
public class MessageMap {
	static Category log = Category.getInstance(MessageMap.class.getName());
	
	private Set messageSet = new HashSet();
	
    public MessageMap() {
    }
    
    public void addMessage(Message message,long timestamp) {
    	synchronized (messageSet) {
    		// Each add wraps the message in a new holder, and holders compare by identity, so
    		// publishing the same message twice stores two entries.
    		messageSet.add(new MessageTimestampHolder(message,timestamp));
    	}
    }
    
	public Message[] getNewMessagesSince(long timestamp,String clientName) {
		if (timestamp == -1) {
			return new Message[0];
		} else {
			Set messagesWithTimestamp = new HashSet();
		
			synchronized (messageSet) {
				Iterator i = messageSet.iterator();
				while (i.hasNext()) {
					MessageTimestampHolder msg = (MessageTimestampHolder)i.next();
				
					// Only strictly newer messages count: a message stamped at exactly the last
					// poll time is not returned.
					if (timestamp < msg.timestamp) {
						if (msg.message.isBroadcastMessage() || msg.message.isClientReceiver(clientName)) {
							messagesWithTimestamp.add(msg.message);
						}
					}				
				}
			}
		
			Message[] tmpMessages = new Message[messagesWithTimestamp.size()];
			messagesWithTimestamp.toArray(tmpMessages);	
			return tmpMessages;
		}		
	}
	
	public void collectGarbage(long now, long timeoutValue) {
		Set deletionSet = new HashSet();
		
		synchronized (messageSet) {
		Iterator i = messageSet.iterator();
		while (i.hasNext()) {
			MessageTimestampHolder msg = (MessageTimestampHolder)i.next();
			
			// With a timeout of 15000 and a message stamped 1000, the message is removed once now
			// exceeds 16000. Deletion waits for a second pass because removing entries while
			// iterating would break the iterator.
			if (msg.timestamp + timeoutValue < now) {
				if (log.isDebugEnabled())
					log.debug("collectGarbage, deleting: " + msg.message.getSubject());
				deletionSet.add(msg);
			}
		}
		
		i = deletionSet.iterator();
		while (i.hasNext()) {
			MessageTimestampHolder msg = (MessageTimestampHolder)i.next();
			messageSet.remove(msg);
		}
		}
	}
	
	private class MessageTimestampHolder {
		public Message message;
		public long timestamp;
		
		public MessageTimestampHolder(Message msg, long timestamp) {
			this.message = msg;
			this.timestamp = timestamp;
		}
	}
}
