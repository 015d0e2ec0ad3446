/*
 * Wraps the standard CORBA naming context factory: when the caller's environment lacks
 * "java.naming.corba.orb" but the system properties hold one, that ORB is copied into the caller's
 * Hashtable before delegating.
 */
package com.obnefen.eas.naming;

import com.sun.jndi.cosnaming.CNCtxFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class ExternalCosNamingContextFactory extends CNCtxFactory {

    public Context getInitialContext(Hashtable env) throws NamingException {
        if(env!=null && (env.get("java.naming.corba.orb")==null) && System.getProperties().get("java.naming.corba.orb")!=null) {
            env.put("java.naming.corba.orb", System.getProperties().get("java.naming.corba.orb"));
        }
        return super.getInitialContext(env);
    }

}
