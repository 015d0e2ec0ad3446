/*
 * Client-side JMSProvider that reaches the server's provider through a JNDI name handled by
 * AbstractJNDILookupProxy. Each connect wraps the remote call in the base class's Retriable, whose
 * exec supplies the remote reference that run casts and calls. RemoteException and JMSException
 * pass through unchanged; any other exception is wrapped in RemoteException("unknown error").
 * getProviderClass supplies the JMSProvider Class object that the constructor passes to the base
 * class.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.util.AbstractJNDILookupProxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public class JMSProviderProxy extends AbstractJNDILookupProxy implements
        JMSProvider {
    protected JMSProviderProxy(String jndiname) {
        super(getProviderClass()/* Warning: this forces JMSProvider to get loaded */, jndiname);
    }

    public JMSProviderSession connect(final JMSClient client,
            final String clientID, final boolean xaAware,
            final boolean destinationKind) throws RemoteException, JMSException {
        try {
            return (JMSProviderSession) (new Retriable() {
                public Object run(Remote ref) throws Exception, RemoteException {
                    JMSProvider provider = (JMSProvider) ref;
                    return provider.connect(client, clientID, xaAware,
                            destinationKind);
                }
            }).exec();
        } catch (RemoteException e) {
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("unknown error", e);
        }
    }

    public JMSProviderSession connect(final JMSClient client,
            final String clientID, final boolean xaAware,
            final boolean destinationKind, final String user,
            final String password) throws RemoteException, JMSException {
        try {
            return (JMSProviderSession) (new Retriable() {
                public Object run(Remote ref) throws Exception, RemoteException {
                    JMSProvider provider = (JMSProvider) ref;
                    return provider.connect(client, clientID, xaAware,
                            destinationKind, user, password);
                }
            }).exec();
        } catch (RemoteException e) {
            throw e;
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("unknown error", e);
        }
    }

    static Class providerClass;

    /**
     * Loads the interface by name on first use and caches it in a static field.
     * ClassNotFoundException is turned into NoClassDefFoundError, so the failure reaches
     * constructor callers as an Error.
     */
    private static Class getProviderClass() {
        Class c = providerClass;
        if (c == null) {
            try {
                providerClass = c = Class
                        .forName("com.obnefen.eas.jms.JMSProvider");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return c;
    }
}
