/*
 * Wraps a remote object found by JNDI name and retries calls made through it. The constructor sets
 * the attempt limit from the obnefen.max.jndi.lookups property, defaulting to 10 in a clustered
 * domain and 1 otherwise; a non-numeric property falls back to that default. An instance of a
 * subclass of the inner Retriable class runs its call against the cached reference, and a
 * RemoteException drops that reference so the next attempt looks it up again.
 */
package com.obnefen.eas.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class
AbstractJNDILookupProxy
{
    static final String     max_tries_clustered = "10" ;
    static final String     max_tries_single    = "1" ;

    int                     max_tries ;

    final String                jndiname ;
    Remote                      reference ;
    Throwable                   lastError ;
    final Class clazz ;

    protected
    AbstractJNDILookupProxy(Class clazz, String jndiname)
    {
        this.clazz        = clazz ;
        this.jndiname   = jndiname ;
        
        String max_tries_default = max_tries_clustered ;
        
        if (DomainUtil.getDomainType().equals("Domain with clusters"))
        {
            max_tries_default = max_tries_clustered ;
        }
        else
        {
            max_tries_default = max_tries_single ;
        }
                
        try
        {
            max_tries = Integer.parseInt(System.getProperty("obnefen.max.jndi.lookups", max_tries_default)) ;
        }
        catch (NumberFormatException nfx)
        {
            max_tries = Integer.parseInt(max_tries_default) ;
        }
    }

    private Remote
    ref()
    throws RemoteException
    {
        if (reference == null) {
            try {
                InitialContext ctx = new InitialContext() ;
                reference = (Remote) PortableRemoteObject.narrow(ctx.lookup(jndiname), clazz) ;
            } catch (NamingException ex) {
                lastError = ex ;
            }
        }
        // A failed lookup leaves reference null, and the NamingException becomes the cause of this
        // RemoteException, which exec treats as a failure worth retrying.
        if (reference == null) throw new RemoteException("Cannot locate " + jndiname, lastError) ;
        return reference ;
    }

    private void
    wait_before_retry(int tries)
    {
        try {
            // With max_tries 10, attempts 1 to 4 wait 200 ms and attempts 5 to 9 wait 5 s; exec
            // does not wait after the last attempt.
            if (tries < max_tries/2)
                Thread.sleep(200) ;
            else
                Thread.sleep(5000) ;
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt() ;
        }
    }

    public abstract class Retriable
    {
        public abstract Object run(Remote lookup)
        throws Exception, RemoteException ;
        protected Retriable() throws Exception {}

        public Object
        exec()
        throws Exception {
            // Exceptions from run other than RemoteException escape at once, without a retry.
            for (int tries = 1; tries <= max_tries; tries++) {
                try {
                    return run(ref()) ;
                } catch (RemoteException rx) {
                    lastError = rx ;
                    reference = null ;
                    if (tries < max_tries) wait_before_retry(tries) ;
                }
            }
            throw(new RemoteException("failed", lastError)) ;
        }
    }
}
