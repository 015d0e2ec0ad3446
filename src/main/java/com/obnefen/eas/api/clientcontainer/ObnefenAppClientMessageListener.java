package com.obnefen.eas.api.clientcontainer;

import java.util.EventListener;

/**
 * Implemented by application clients that want the messages published to them.
 */
public interface ObnefenAppClientMessageListener extends EventListener {

	public void newMessage(MessageEvent event);
}
