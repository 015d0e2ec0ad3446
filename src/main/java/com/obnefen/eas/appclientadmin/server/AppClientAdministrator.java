package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.clientcontainer.ClientAppClientAdministrator;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.clientcontainer.ToolAppClientAdministrator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * AppClientAdministrator is the server side implementation of the ClientAppClientAdministrator & ToolAppClientAdministrator interfaces.
 * It keeps track of active clients and their state. 
 * It also holds a list of all messages sent to the server, trough the ToolAppClientAdministrators, this list 
 * is returned when a clients polls, the list is filtered base on the receiver list including which messages from the list the 
 * clients has already seen. 
 *
 */
public class AppClientAdministrator implements ClientAppClientAdministrator, ToolAppClientAdministrator {
	static Category log = Category.getInstance(AppClientAdministrator.class.getName());
	
	private Map appClientMap = new HashMap();
	private MessageMap messageMap = new MessageMap();
	
	private static final long ONE_SECOND = 1000;
	/**
	 * Default is 15 s. The property appclientadmin.client.timeout gives seconds: "30" becomes
	 * 30000 ms. An absent or non-numeric value keeps the default, because timeoutValue is only
	 * assigned after a successful parse.
	 */
	private long timeoutValue = 15 * ONE_SECOND;
	
	public AppClientAdministrator() {
		try {
	        timeoutValue = Long.parseLong(System.getProperty("appclientadmin.client.timeout"));
	        timeoutValue = timeoutValue * ONE_SECOND;
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		
		if (log.isDebugEnabled())
			log.debug("timeoutValue: " + timeoutValue);
	}
	
	// Used by tool administrators to list the clients, most recently active first
	public ApplicationClientStat[] listClients() {
		if (log.isDebugEnabled())
			log.debug("called listClients");
		// Timed-out clients are dropped first, so they never appear in the list.
		collectGarbage();
		ApplicationClientStat[] stats;
		synchronized (appClientMap) {
			stats = (ApplicationClientStat[])appClientMap.values().toArray(new ApplicationClientStat[0]);
		}
		// Most recently active first. Equal activity times are ordered by name, ignoring case.
		Arrays.sort(stats,new LastActiveComperator());
		return stats;		
	}
	
	// Removes clients that have not polled within the timeout, and expired messages
	public void collectGarbage() {
		if (log.isDebugEnabled())
			log.debug("collecting garbage");
		
		// Names are gathered first and removed afterwards, because removing from appClientMap
		// while iterating its key set would throw ConcurrentModificationException.
		Set deletionSet = new HashSet();
		long now = System.currentTimeMillis();
		
		synchronized (appClientMap) {
		Set clientNames = appClientMap.keySet();
		Iterator iterator = clientNames.iterator();
		
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			ApplicationClientStat stat = (ApplicationClientStat)appClientMap.get(name);
			// With a 15000 ms timeout, a client last polled at 100000 is removed once now exceeds
			// 115000.
			if (stat.getLastPollTimestamp() + timeoutValue < now) {
				if (log.isDebugEnabled())
					log.debug("collectGarbage, deleting: " + name );
				deletionSet.add(name);
			}
		}
		
		iterator = deletionSet.iterator();
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			appClientMap.remove(name);
		}		
		
		}
		// Messages expire on the same timeout as clients, counted from publication.
		messageMap.collectGarbage(now,timeoutValue);
	}	
	
	// Should be called by clients to check for messages 
	public Message[] checkForNewMessages(String clientName, boolean isUserActive) {
		long pollTimestamp = System.currentTimeMillis();
		
		ApplicationClientStat stat;
		// Get-or-create under the lock, so concurrent first polls by one name share a single stat.
		synchronized (appClientMap) {
			stat = (ApplicationClientStat)appClientMap.get(clientName);
			if (stat == null) {
				if (log.isDebugEnabled())
					log.debug("checkForNewMessages - added: " + clientName + " to the collection");
				stat = new ApplicationClientStat(clientName);
				appClientMap.put(clientName,stat);
			}
		}
		
		// The previous poll time is read before it is overwritten, so only messages published
		// after that poll are returned.
		Message [] messages = messageMap.getNewMessagesSince(stat.getLastPollTimestamp(),clientName);
		
		synchronized (appClientMap) {
	        stat.setLastPollTimestamp(pollTimestamp);
			if (log.isDebugEnabled())
				log.debug("set lastPollTimestamp for: " + clientName + " to: " + pollTimestamp);
			// Only user activity moves lastActiveTimestamp, which drives list order. Every poll
			// moves lastPollTimestamp, which drives the timeout.
			if (isUserActive) {
				stat.setLastActiveTimestamp(pollTimestamp);
				if (log.isDebugEnabled())
					log.debug("set lastActiveTimestamp for: " + clientName + " to: " + pollTimestamp);
	        }
			
		}
		return messages;
	}	
	
	// called by the ToolAppClientAdministrators to publish a message
	public void publishMessage(Message message) {
		// This publish time is what getNewMessagesSince compares against each client's last poll.
		messageMap.addMessage(message,System.currentTimeMillis());
	
		if (log.isDebugEnabled()) {
			log.debug("Message published:");
			log.debug("Subject: " + message.getSubject());
			log.debug("Body: " + message.getBody());
			log.debug("Recievers:");
			String[] receivers = message.getReceivers();
			if (receivers.length == 0) {
				log.debug("  Broadcast to all");
			} else {
				for (int i=0; i<receivers.length; i++) {
					log.debug("  " + receivers[i]);
				}
			}
		}
	}
	
	// used by clients, if the client quits normally i can disconnect it from the list to remove it instantly
	public void disconnectClient(String clientName) {
		if (log.isDebugEnabled())
			log.debug("called disconnect: " + clientName);
		// Removing an unknown name does nothing. The client reappears on its next poll.
		synchronized (appClientMap) {
			appClientMap.remove(clientName);
		}
	}
}
