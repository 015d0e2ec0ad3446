package com.obnefen.eas.naming;

import java.io.Serializable;

/**
 * Serializable reference to a NamingBucket, identified by its id.
 */
public class NamingBucketRef implements Serializable {

    /**
     * Holds only the ID, so serializing a reference does not serialize the bucket.
     */
    private String id;

    public NamingBucketRef(String id) {
	this.id = id;
    }

    public String getID() {
	return id;
    }
}
