/*
 * Keeps the message-context properties in a plain HashMap: any name, including null, may map to
 * any value, and setting an existing name replaces its value.
 */
package com.obnefen.jaxrpc.handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

/**
 * The property map a JAX-RPC handler chain and the endpoint share for one call.
 */
public class ObnefenMessageContext implements MessageContext {

    protected Map properties = new HashMap();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        // Iterates the live key set, so adding or removing names during iteration makes the
        // iterator fail.
        return properties.keySet().iterator();
    }
}
