package com.obnefen.eas.client;

import com.obnefen.eas.api.clientcontainer.EventNotificator;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.clientcontainer.MessageEvent;
import com.obnefen.eas.api.clientcontainer.ObnefenAppClientMessageListener;
import com.obnefen.eas.util.Util;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Category;

/**
 * The implementation of EvenNotificator invokes a strategy when a timer has elapsed. 
 * Strategy reports when a message has arrived at which point EventNotificatorImpl notifies all registered listeners.
 * Also the EventNotificatorImpl is part of the ClientConnectionManager.
 * All connection strategies should use this class to report the availability of the server. 
 * For instance if connection cannot be established then setServerCurrentlyAvailable(false).
 * In this way the client developer will be aware of hampering events.
 */
public class EventNotificatorImpl implements EventNotificator, ClientConnectionManager {
	
	private static final Category log = Category.getInstance(EventNotificatorImpl.class.getName());
	private Set listeners = new CopyOnWriteArraySet();
	private boolean isClientActive = false;
	private boolean hasNameChanged = false;
	private String appClientName;
	private String previousAppClientName;
	private ConnectionStrategy connectionStrategy;
	private static final long ONE_SECOND = 1000;
	private boolean isServerCurrentlyAvailable = true;
	private boolean isServerAvailableChanged = false;
	private Timer timer;
	
	/**
	 * Creates an EvenNotificatorImpl that will look for messages. The check for messages
	 * is done using the connection strategy provided. After an intial delay of 15 seconds
	 * and then with a fixed delay between executions.
	 * The delay is in seconds
	 */
	public EventNotificatorImpl(ConnectionStrategy connectionStrategy, long pollingPeriod){
		this.connectionStrategy = connectionStrategy;
		// Registered before polling starts so the strategy can report availability from the first
		// check on.
		connectionStrategy.setConnectionManager(this);
		appClientName = Util.getLocalHost();		
		
		// The first poll comes after 15 seconds; pollingPeriod is in seconds, so 30 gives 30000 ms
		// between polls.
		long initialDelay = 1000*15; //15 seconds
		startPolling(new Date(System.currentTimeMillis() + initialDelay), ONE_SECOND * pollingPeriod);
	}

	public synchronized void iAmActive() {
		 isClientActive = true;
	}
	
	public void registerListener(ObnefenAppClientMessageListener listener) {
		if(listener != null) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(ObnefenAppClientMessageListener listener) {
		if(listener != null) {
			listeners.remove(listener);
		}
	}

	protected void getMessages(){
		// The name change and the activity flag are taken (read and cleared) under the lock setName
		// and iAmActive use. The activity flag covers one polling interval only.
		boolean nameChanged;
		String previousName;
		String name;
		boolean wasActive;
		synchronized (this) {
			nameChanged = hasNameChanged;
			previousName = previousAppClientName;
			hasNameChanged = false;
			name = appClientName;
			wasActive = isClientActive;
			isClientActive = false;
		}
		
		// The old name is unregistered before checking messages under the new one.
		if(nameChanged){
			connectionStrategy.disconnectClient(previousName);
		}
		
		Message[] messages = connectionStrategy.checkForNewMessages(name, wasActive);
		
		if(messages != null && messages.length != 0){
			handleMessages(messages);
		}
		
		//notify listeners if the server availability has changed
		Message m;
		// A change is reported once, through handleMessage, like any received message.
		if (isServerAvailableChanged){
			isServerAvailableChanged = false;
			if (isServerCurrentlyAvailable){
				m = new Message(
						false,
						"SERVER_AVAILABLE",
						"The server is now available");
			}
			else {
				m = new Message(
						false,
						"SERVER_UNAVAILABLE",
						"The server is currently unavailable");
			}
			handleMessage(m);
		}
	}

	protected void handleMessages(Message[] messages){
		for(int i=0; i<messages.length; i++){
			handleMessage(messages[i]);
		}
	}
	
	protected void handleMessage(Message message){
		if(!message.isSystemMessage()) {
			//deliver to listeners
			Iterator iter = listeners.iterator();
			while(iter.hasNext()){
				ObnefenAppClientMessageListener listener = 
					(ObnefenAppClientMessageListener) iter.next();
				listener.newMessage(
					new MessageEvent(this, message.getSubject(), message.getBody()));
			}
		}
		else {
			//its a message to the Client-Container, e.g. shutdown message
			if ("STOP_CLIENT".equals(message.getSubject()))  {
				// STOP_CLIENT ends the VM with status 2; RESTART_CLIENT sets exit value 3 and only
				// stops polling.
				System.exit(2);
			}
			else if ("RESTART_CLIENT".equals(message.getSubject()))  {
				DefaultClientContainer.appClientAdminExitValue = 3;
				stopPolling();
			}
			else {
				log.warn("Unknown system message - subject: "+message.getSubject()+", body: "+message.getBody());
			}
		}
	}
	
	public synchronized void setName(String clientName){
		if(!hasNameChanged){
			previousAppClientName = appClientName;
		}
		appClientName = clientName;
		hasNameChanged = true;
	}
	
	public void startPolling(Date date, long period){
		// Each call creates a new Timer; its thread is not a daemon, so it keeps the VM alive
		// until stopPolling.
		timer = new Timer();
		timer.schedule(new PollerTimerTask(this, connectionStrategy), date, period); //fixed-delay execution
	}
	
	protected void stopPolling(){
		// A cancelled Timer cannot be reused; polling again needs startPolling, which creates a
		// new one.
		timer.cancel();
	}

	private static class PollerTimerTask extends TimerTask {
		private EventNotificator eventNotificator;
		private ConnectionStrategy connectionStrategy;	

		public PollerTimerTask (EventNotificator eventNotificator, 
				ConnectionStrategy connectionStrategy) {
			this.eventNotificator = eventNotificator;
			this.connectionStrategy = connectionStrategy;
		}
		
		@Override
		public void run() {
			((EventNotificatorImpl)eventNotificator).getMessages();
		}
	}
	
	public void setServerCurrentlyAvailable (boolean value){
		// Only a real change is flagged, so repeated reports of the same state produce no message.
		if (value != isServerCurrentlyAvailable){
			isServerCurrentlyAvailable = value;
			isServerAvailableChanged = true;			
		}
	}
	
	public boolean isServerCurrentlyAvailable (){
		return isServerCurrentlyAvailable;
	}
	 
}
