/*
 * Hashtable used as the message passed between sinks; when debug logging is on at construction it
 * also records which stored keys are never read, and close logs them.
 */
package com.obnefen.jaxrpc.engine;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Message extends Hashtable {
	
	private final static org.apache.log4j.Category log = org.apache.log4j.Category.getInstance(Message.class);
	
	/**
	 * Maps each stored key to whether get has read it; stays null, which turns tracking off, if
	 * debug was off at construction.
	 */
	private Map keys;
	
	/**
	 * Constructor.
	 */
	public Message() {
		super();
		if (log.isDebugEnabled()) {
			keys= new HashMap();
		}
	}
	
	/**
	 * Should be invoked, when this message is no longer in use.
	 */
	public void close() {
		if (keys != null && log.isDebugEnabled()) {
			Iterator keyset= keys.keySet().iterator();
			while (keyset.hasNext()) {
				String element= (String) keyset.next();
				Boolean value= (Boolean) keys.get(element);
				if (! ((boolean) (value))) {
					log.debug("key value [" 
							  + element 
							  + "] has never been used");
				}
			}
		} else {
			return;
		}
	}
	
	
	public synchronized Object get(Object key) {
		if (keys != null && log.isDebugEnabled()) {
			// Only keys stored through put are tracked, so reading an absent key adds nothing.
			if (keys.containsKey(key)) {
				keys.put(key, new Boolean(true));
			}
		}
		return super.get(key);
	}
	
	
	public synchronized Object put(Object key, Object value) {
		if (keys != null && log.isDebugEnabled()) {
			// A repeated put resets the key to unread, even if it was read before.
			keys.put(key, new Boolean(false));
		}
		return super.put(key, value);
	}
}
