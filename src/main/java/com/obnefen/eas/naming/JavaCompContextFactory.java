package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Initial context factory of a component's java:comp context (provider URL
 * "eas://javaCompNamingManager", a naming manager of its own): its contexts are JavaCompContexts.
 */
public class JavaCompContextFactory extends ObnefenInitialContextFactory {

    public JavaCompContextFactory() throws NamingException {
    }

    protected Context createContext(NamingManager nm, String id, Hashtable env) throws NamingException {
        return new JavaCompContext(nm, id, env);
    }
}
