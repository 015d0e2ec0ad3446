/*
 * Creates a bucket under a parent, finds a bucket again by its ID, and forgets an ID; in the shown
 * factories, a null parent stands for the root.
 */
package com.obnefen.eas.naming;

import javax.naming.NamingException;

public interface NamingBucketFactory {
    public abstract NamingBucket createNamingBucket(NamingBucket parent, String name) throws NamingException;
    public abstract NamingBucket lookupNamingBucket(String nbID) throws NamingException;
    public abstract void remove(String nbID) throws NamingException;
}
