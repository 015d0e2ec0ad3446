/*
 * Contract for one node of a naming tree: a store of named values with a string ID, a parent link
 * and a name of its own. The transient and file-based factories create these nodes and find them
 * again by that ID.
 */
package com.obnefen.eas.naming;

import javax.naming.NamingException;

public interface NamingBucket {
    public abstract String getID();
    public abstract void bind(String name, Object value) throws NamingException;
    public abstract void rebind(String name, Object value) throws NamingException;
    public abstract Object get(String name) throws NamingException;
    public abstract Object remove(String name) throws NamingException;
    public abstract String[] getNames();
    public abstract void free();
    public abstract void setParent(NamingBucket parent);
    public abstract NamingBucket getParent();
    public abstract void setName(String name);
    public abstract String getName();
}
