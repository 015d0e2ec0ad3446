/*
 * Declares the container's naming operations, where each bind, rebind, unbind and lookup, as well
 * as the initial context getter, comes in a plain and a coss form. createJavaCompEnv separately
 * builds a context from a JavaCompEntriesHolder, and every binding operation may fail with
 * NamingException.
 */
package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.JavaCompEntriesHolder;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Interface for accessing the naming service
 * of the configuration environment.
 *
 */
public interface NamingService {

    Context getInitialContext();

    Context getCossInitialContext();

    void bind(String name, Object object) throws NamingException;

    void cossBind(String name, Object object) throws NamingException;

    void rebind(String name, Object object) throws NamingException;

    void cossRebind(String name, Object object) throws NamingException;

    void unbind(String name) throws NamingException;

    void cossUnbind(String name) throws NamingException;

    Object lookup(String name) throws NamingException;

    Object cossLookup(String name) throws NamingException;

    public Context createJavaCompEnv(JavaCompEntriesHolder env)
            throws NamingException;
}
