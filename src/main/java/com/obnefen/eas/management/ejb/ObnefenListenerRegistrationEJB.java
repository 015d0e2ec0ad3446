/*
 * Lets management clients add and remove notification listeners on the server's MBeans. Each
 * remote listener is wrapped in a NotificationListenerWrapper recorded under the client's handle,
 * and the handle finds that same wrapper again for removal. setSessionContext must run first,
 * because it sets the MBean server used here and in the wrapper class.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.io.Serializable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * The listener registration bean: adds the remote listeners of management clients to the server's
 * MBeans, each through a NotificationListenerWrapper kept under the client's handle.
 */
public class ObnefenListenerRegistrationEJB implements SessionBean {

	protected MBeanServer mbeanServer;

	public void ejbCreate() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	public void setSessionContext(SessionContext ctx) {
		// The context is cast to the server's own session context to reach the management service.
		mbeanServer = ((DefaultSessionContext) ctx).getJ2EEManagementService().getMBeanServer();
		NotificationListenerWrapper.setMBeanServer(mbeanServer);
	}

	public void addNotificationListener(ObjectName name, RemoteNotificationListener listener,
			NotificationFilter filter, Serializable handle) throws InstanceNotFoundException {
		NotificationListenerWrapper wrapper = NotificationListenerWrapper.create(listener, handle, name);
		try {
			mbeanServer.addNotificationListener(name, wrapper, filter, null);
		} catch (InstanceNotFoundException e) {
			// The wrapper was recorded under the handle when it was created, so it is dropped
			// again when the target MBean does not exist.
			NotificationListenerWrapper.remove(handle);
			throw e;
		}
	}

	public void removeNotificationListener(ObjectName name, Serializable handle)
		throws InstanceNotFoundException, ListenerNotFoundException {
		NotificationListenerWrapper wrapper = NotificationListenerWrapper.lookup(handle);
		if (wrapper == null) {
			throw new ListenerNotFoundException("No listener registered under " + handle);
		}
		// The handle is dropped only after the MBean server has removed the listener, so a failed
		// removal leaves the wrapper under its handle for another try.
		mbeanServer.removeNotificationListener(name, wrapper);
		NotificationListenerWrapper.remove(handle);
	}
}
