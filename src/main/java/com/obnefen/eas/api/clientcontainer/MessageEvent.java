/*
 * Carries one message's subject and body to an application client's listeners, with the object
 * that delivered it as the event source.
 */
package com.obnefen.eas.api.clientcontainer;

import java.util.EventObject;

/**
 * A message delivered to an application client's listeners.
 */
public class MessageEvent extends EventObject {

	private String subject;
	private String body;

	public MessageEvent(Object source, String subject, String body) {
		super(source);
		this.subject = subject;
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
