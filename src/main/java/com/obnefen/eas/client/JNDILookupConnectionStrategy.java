/*
 * Implements ConnectionStrategy by reaching the client administrator through a JNDI-bound
 * reference managed by AbstractJNDILookupProxy. Each call wraps its remote invocation in a
 * Retriable whose run method receives the reference and casts it. The result is reported to an
 * optional ClientConnectionManager: success marks the server available, and a RemoteException
 * marks it unavailable.
 */
package com.obnefen.eas.client;

import com.obnefen.eas.api.clientcontainer.ClientAppClientAdministrator;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.util.AbstractJNDILookupProxy;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public class JNDILookupConnectionStrategy
	extends AbstractJNDILookupProxy 
	implements ConnectionStrategy 
{
	/**
	 * May stay null. In that case availability is not reported anywhere.
	 */
	ClientConnectionManager manager;
	
	public JNDILookupConnectionStrategy(String jndiName)
		throws ClassNotFoundException	
	{
		// The administrator interface and JNDI name are passed to the proxy base for its lookups.
		super(ClientAppClientAdministrator.class, jndiName);
	}
	
	public Message[] checkForNewMessages(final String appClientName, final boolean isClientActive)
	{
		try {
			Message[] messages = (Message[]) new Retriable() {
				public Object run(Remote ref) throws Exception, RemoteException {
					ClientAppClientAdministrator administrator = (ClientAppClientAdministrator) ref;
					return administrator.checkForNewMessages(appClientName, isClientActive);
				}
			}.exec();
			
			if (manager != null) {
				manager.setServerCurrentlyAvailable(true);
			}
			
			return messages;
		} catch (RemoteException reme) {
			if (manager != null) {
				manager.setServerCurrentlyAvailable(false);
			}
			
			// On a RemoteException the caller gets an empty array instead of an exception, so
			// polling can continue while the server is down.
			return new Message[0];
		} catch (Exception ex) {
			// Any other checked exception is rethrown unchecked, since this method declares none.
			throw new UndeclaredThrowableException(ex, "during client-admin invocation");
		}
	}

	public void disconnectClient(final String appClientName)
	{
		try {
			new Retriable() {
				public Object run(Remote ref) throws Exception, RemoteException {
					ClientAppClientAdministrator administrator = (ClientAppClientAdministrator) ref;
					administrator.disconnectClient(appClientName);
					return null;
				}
			}.exec();
			
			if (manager != null) {
				manager.setServerCurrentlyAvailable(true);
			}
		} catch (RemoteException reme) {
			if (manager != null) {
				manager.setServerCurrentlyAvailable(false);
			}
			
			// A failed disconnect is signalled only through the availability flag.
			return;
		} catch (Exception ex) {
			throw new UndeclaredThrowableException(ex, "during client-admin invocation");
		}
	}
	
	public void setConnectionManager(ClientConnectionManager manager)
	{
		this.manager = manager;
	}

}
