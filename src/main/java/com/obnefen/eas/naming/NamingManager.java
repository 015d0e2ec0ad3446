/*
 * Remote interface through which clients work on a server-side tree of buckets. Each call takes
 * the ID of a starting bucket and, where present, a Name resolved relative to it. Every method can
 * throw RemoteException; NamingManagerBinding reacts to that by dropping its cached reference and
 * retrying once.
 */
package com.obnefen.eas.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.Name;
import javax.naming.NamingException;

public interface NamingManager extends Remote {

    /**
     * ID of the root bucket. ObnefenInitialContextFactory starts every context here, and the
     * transient factory gives it to parentless buckets.
     */
    public static final String ROOT_ID = "0";

    public abstract String createNamingBucket(String parentID, Name name) throws NamingException, RemoteException;

    public abstract Object lookup(String nbID, Name name) throws NamingException, RemoteException;

    public abstract void bind(String nsID, Name name, Object value) throws NamingException, RemoteException;

    public abstract void rebind(String nsId, Name name, Object value) throws NamingException, RemoteException;

    public abstract void rename(String nbId, Name oldname, Name newname) throws NamingException, RemoteException;

    public abstract Object removeBinding(String nsID, Name name) throws NamingException, RemoteException;

    public abstract String[] getBindingNames(String nsID, Name name) throws NamingException, RemoteException;

    public abstract String[] name(String nbID) throws NamingException, RemoteException;

    public abstract String[] getNames(String nbID) throws NamingException, RemoteException;
}
