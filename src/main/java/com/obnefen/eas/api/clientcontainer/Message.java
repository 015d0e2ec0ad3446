package com.obnefen.eas.api.clientcontainer;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A message published through the client administration to the running application clients.
 * A system message is meant for the client container itself (e.g. subject "STOP_CLIENT"); the
 * others are handed to the client's message listeners. A message without receivers goes to all
 * clients.
 */
public class Message implements Serializable {

	private boolean systemMessage;
	private String subject;
	private String body;
	private String[] receivers;

	public Message(boolean systemMessage, String subject, String body) {
		this(systemMessage, subject, body, null);
	}

	/**
	 * @param receivers comma separated client names; null or empty for all clients
	 */
	public Message(boolean systemMessage, String subject, String body, String receivers) {
		this.systemMessage = systemMessage;
		this.subject = subject;
		this.body = body;
		StringTokenizer st = new StringTokenizer(receivers == null ? "" : receivers, ",");
		this.receivers = new String[st.countTokens()];
		for (int i = 0; i < this.receivers.length; i++) {
			this.receivers[i] = st.nextToken().trim();
		}
	}

	public boolean isSystemMessage() {
		return systemMessage;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String[] getReceivers() {
		return receivers;
	}

	public boolean isBroadcastMessage() {
		return receivers.length == 0;
	}

	public boolean isClientReceiver(String clientName) {
		for (int i = 0; i < receivers.length; i++) {
			if (receivers[i].equals(clientName)) {
				return true;
			}
		}
		return false;
	}
}
