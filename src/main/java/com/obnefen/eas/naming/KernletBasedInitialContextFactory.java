/*
 * Plugs into JNDI through the standard InitialContextFactory interface, so it can be named as
 * Context.INITIAL_CONTEXT_FACTORY; it keeps one shared static Properties field.
 */
package com.obnefen.eas.naming;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class KernletBasedInitialContextFactory implements InitialContextFactory {

    static Properties jndiProperties;

    /**
     * Not implemented; always returns null.
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
	return null;
    }
}
