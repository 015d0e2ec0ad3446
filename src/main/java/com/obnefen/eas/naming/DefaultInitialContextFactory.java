package com.obnefen.eas.naming;

import javax.naming.NamingException;

/**
 * The initial context factory the server sets (java.naming.factory.initial) and clients are told
 * to use: "eas://internal" for the server's own naming manager, "eas:iiop//host:port#namingManager"
 * or an object URL for a remote one. The work is done by ObnefenInitialContextFactory.
 */
public class DefaultInitialContextFactory extends ObnefenInitialContextFactory {

    public DefaultInitialContextFactory() throws NamingException {
    }
}
