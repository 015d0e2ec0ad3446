/*
 * addNotificationListener wraps the client's listener and handback in a ClientListener, exports it
 * over RMI, and registers its stub with a newly created registration bean. The registration is
 * made under a key built from the object name and the listener's identity hash. The key is kept in
 * the listeners map, so removeNotificationListener can find the exported object, ask the bean to
 * drop the same key, and unexport it. Both methods are synchronized on this object, so adds and
 * removes never interleave.
 */
package com.obnefen.eas.util.management;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.HomeHandle;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.rmi.PortableRemoteObject;

/**
 * The ListenerRegistration the management EJB hands to its clients. Each listener is exported in
 * the client as a RemoteNotificationListener and registered through the listener registration
 * bean of the server.
 */
public class ListenerRegistrationImpl implements ListenerRegistration {

	/**
	 * Only the home handle is kept; a new registration bean is created from it for every add and
	 * every remove.
	 */
	protected HomeHandle homeHandle;

	/**
	 * The exported listeners, by "object name|listener" key; they are not serialized.
	 */
	protected transient Map listeners;

	public ListenerRegistrationImpl(HomeHandle homeHandle) {
		this.homeHandle = homeHandle;
	}

	/**
	 * RemoteExceptions pass through unchanged. Any other failure, such as a CreateException, is
	 * wrapped in a RemoteException that keeps the cause.
	 */
	protected ObnefenListenerRegistration createRegistration() throws RemoteException {
		try {
			ObnefenListenerRegistrationHome home = (ObnefenListenerRegistrationHome)
				PortableRemoteObject.narrow(homeHandle.getEJBHome(), ObnefenListenerRegistrationHome.class);
			return home.create();
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Unable to create the listener registration", e);
		}
	}

	protected String key(ObjectName name, NotificationListener listener) {
		// Example: name d:type=X and a listener whose identity hash is 12345 give
		// "d:type=X|12345". The same listener on another name gets a different key, and re-adding
		// the same pair gives the same key.
		return name + "|" + System.identityHashCode(listener);
	}

	public synchronized void addNotificationListener(ObjectName name, NotificationListener listener,
			NotificationFilter filter, Object handback)
		throws InstanceNotFoundException, RemoteException {
		// The map is transient, so it is null after deserialization as well as before the first
		// add; it is created here when needed.
		if (listeners == null) {
			listeners = new HashMap();
		}
		String handle = key(name, listener);
		ClientListener clientListener = new ClientListener(listener, handback);
		PortableRemoteObject.exportObject(clientListener);
		try {
			createRegistration().addNotificationListener(name,
					(RemoteNotificationListener) PortableRemoteObject.toStub(clientListener), filter, handle);
		} catch (InstanceNotFoundException e) {
			// A failed registration unexports the listener and leaves the map untouched, so
			// nothing stays exported for a listener the server never accepted.
			PortableRemoteObject.unexportObject(clientListener);
			throw e;
		} catch (RemoteException e) {
			PortableRemoteObject.unexportObject(clientListener);
			throw e;
		}
		// Stored only after the server has accepted the registration.
		listeners.put(handle, clientListener);
	}

	public synchronized void removeNotificationListener(ObjectName name, NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException, RemoteException {
		String handle = key(name, listener);
		// The entry is removed before the server is called. Even if the remote call fails, the
		// listener is forgotten locally and is still unexported in the finally block.
		ClientListener clientListener = listeners == null ? null : (ClientListener) listeners.remove(handle);
		if (clientListener == null) {
			throw new ListenerNotFoundException("Listener not registered on " + name);
		}
		try {
			createRegistration().removeNotificationListener(name, handle);
		} finally {
			PortableRemoteObject.unexportObject(clientListener);
		}
	}

	/**
	 * Hands the notifications the server sends on to the client's listener with its handback.
	 */
	static class ClientListener implements RemoteNotificationListener {
		NotificationListener listener;
		Object handback;

		ClientListener(NotificationListener listener, Object handback) {
			this.listener = listener;
			this.handback = handback;
		}

		public void handleNotification(Notification notification, Object handle) {
			// The server's handle argument is ignored; the client's listener gets the handback it
			// was registered with.
			listener.handleNotification(notification, handback);
		}
	}
}
