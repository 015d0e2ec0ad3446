package com.obnefen.eas.naming;

import java.util.HashMap;

/**
 * In-memory factory: buckets live only in this map, keyed by ID, and are lost with the factory. A
 * second bucket with the same ID replaces the first.
 */
public class DefaultTransientBucketFactory implements NamingBucketFactory {

    protected HashMap map;
    protected long id = 0;

    public DefaultTransientBucketFactory() {
	map = new HashMap();
    }

    public NamingBucket createNamingBucket(NamingBucket parent, String name) {
	NamingBucket result = new DefaultNamingBucket(createID(parent, name));
	result.setParent(parent);
	result.setName(name);
	synchronized (map) {
	    map.put(result.getID(), result);
	}
	return result;
    }

    public NamingBucket lookupNamingBucket(String nbID) {
	NamingBucket result;
	synchronized (map) {
	    result = (NamingBucket) map.get(nbID);
	}
	return result;
    }

    public void remove(String id) {
	synchronized (map) {
	    map.remove(id);
	}
    }

    protected String createID(NamingBucket parent, String name) {
	String result = null;
	if (parent == null) {
	    result = NamingManager.ROOT_ID;
	} else {
	    // A child ID is the next number of this factory: an ID made of the path would be made
	    // again for a new bucket where a renamed one was, and replace it here.
	    synchronized (map) {
		result = String.valueOf(++id);
	    }
	}
	return result;
    }
}
