package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * Remote interface of the session bean that adds remote listeners to the server's MBeans.
 */
public interface ObnefenListenerRegistration extends EJBObject {

	/**
	 * The handle identifies the registration when it is removed.
	 */
	public void addNotificationListener(ObjectName name, RemoteNotificationListener listener,
			NotificationFilter filter, Serializable handle)
		throws InstanceNotFoundException, RemoteException;

	public void removeNotificationListener(ObjectName name, Serializable handle)
		throws InstanceNotFoundException, ListenerNotFoundException, RemoteException;
}
