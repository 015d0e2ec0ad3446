/*
 * Remote entry point through which a client opens a JMSProviderSession, either with a user name
 * and password or without credentials. Both variants take the client callback, an optional client
 * id and the xaAware and destinationKind flags.
 */
package com.obnefen.eas.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

public interface JMSProvider extends Remote {
    public JMSProviderSession connect(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind) throws RemoteException,
            JMSException;

    public JMSProviderSession connect(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind, String user,
            String password) throws RemoteException, JMSException;
}
