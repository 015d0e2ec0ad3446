/*
 * A client-side AuthenticationService that forwards authenticate to a remote service found under a
 * JNDI name, running each call on the looked-up reference through the base class's Retriable;
 * callers see failures only as RemoteException or LoginException.
 */
package com.obnefen.eas.security.auth.module;

import com.obnefen.eas.api.service.AuthenticationService;
import com.obnefen.eas.util.AbstractJNDILookupProxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

public class AuthenticationServiceProxy extends AbstractJNDILookupProxy implements
        AuthenticationService
{

    protected AuthenticationServiceProxy(String jndiname) throws ClassNotFoundException {
        super(serviceClass(), jndiname);
    }

    /** Returns the AuthenticationService Class object */
    private static Class serviceClass() throws ClassNotFoundException {
        // Loads the interface class once and caches it in the static field; a missing class
        // becomes NoClassDefFoundError, so the declared ClassNotFoundException never comes from
        // here.
        if (authenticationServiceClass == null) {
            try {
                authenticationServiceClass = Class.forName("com.obnefen.eas.api.service.AuthenticationService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return authenticationServiceClass;
    }

    static Class authenticationServiceClass;

    public boolean authenticate(String realm, String user, String hash) throws RemoteException,
            LoginException
    {
        try {
            return ((Boolean) (new Retriable() {
                public Object run(Remote ref) throws Exception, RemoteException
                {
                    AuthenticationService provider = (AuthenticationService) ref;
                    // The boolean is boxed because run returns Object; exec's result is unboxed
                    // below.
                    return provider.authenticate(realm, user, hash) ? Boolean.TRUE : Boolean.FALSE;
                }
            }).exec()).booleanValue();
        } catch (RemoteException e) {
            throw e;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, checked or runtime, is wrapped so callers see only the two
            // declared types.
            throw new RemoteException("unknown error", e);
        }
    }
}
