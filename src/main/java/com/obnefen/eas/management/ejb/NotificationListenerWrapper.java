/*
 * Adapts a RemoteNotificationListener to the JMX NotificationListener interface and keeps a static
 * registry that maps each caller-supplied handle to its wrapper. create builds a wrapper and
 * stores it under its handle, while lookup and remove read and drop those entries. forget
 * deregisters every wrapper of one remote listener from the shared MBeanServer and then removes
 * their entries. When a notification arrives, handleNotification forwards it with the stored
 * handle instead of the JMX handback. After repeated consecutive delivery failures it calls forget
 * on its own listener, which needs setMBeanServer to have been called first.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Wrapper that handles various aspects of re/async notification listening.
 * 
 */
class NotificationListenerWrapper implements NotificationListener {
	static final Category log = Category.getInstance(NotificationListenerWrapper.class);
	
	RemoteNotificationListener remoteNotificationListener;
	
	ObjectName objectName;
	
	/**
	 * Passed to the remote listener with every notification in place of the JMX handback, and used
	 * as this wrapper's key in handle2wrapper.
	 */
	Object handle;
	
	/**
	 * Counts consecutive delivery failures; a successful delivery resets it to zero.
	 */
	int errorCount;
	
	/**
	 * Registry from handle to wrapper, shared by all instances; writes synchronize on this map so
	 * that forget's scan and removal run as one step against create and remove.
	 */
	static Map handle2wrapper = new Hashtable();

	/**
	 * Set once by setMBeanServer; forget uses it to deregister wrappers.
	 */
	static MBeanServer mbeanServer;
	
	/**
	 * Sets the MBeanServer used for managing Listeners; only the first call has effect.
	 * @param mBeanServer
	 */
	static void setMBeanServer(MBeanServer mBeanServer) {
		if(mbeanServer == null) {
			mbeanServer = mBeanServer;
		}
	}
	
	static NotificationListenerWrapper create(RemoteNotificationListener rnl, Serializable handle, ObjectName objectName) {
		NotificationListenerWrapper result = new NotificationListenerWrapper(rnl, handle, objectName);
		synchronized (handle2wrapper) {
			// A second create with an equal handle replaces the earlier wrapper in the map.
			handle2wrapper.put(handle, result);
		}
		return result;
	}
	
	private NotificationListenerWrapper(RemoteNotificationListener rnl, Serializable handle, ObjectName objectName) {
		this.remoteNotificationListener = rnl;
		this.objectName = objectName;
		this.handle = handle;
	}
	
	static NotificationListenerWrapper lookup(Serializable handle) {
		return (NotificationListenerWrapper)handle2wrapper.get(handle);
	}
	
	static void remove(Serializable handle) {
		synchronized (handle2wrapper) {
			// Only drops the map entry; the wrapper is not deregistered from the MBeanServer here.
			handle2wrapper.remove(handle);
		}
	}
	
	static void forget(RemoteNotificationListener rnl) {
		// Keys are collected first and removed after the scan, since removing from the map while
		// iterating its key set would invalidate the iterator.
		ArrayList toBeRemoved = new ArrayList();
		synchronized (handle2wrapper) {
			Set keys = handle2wrapper.keySet();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				Object key = i.next();
				NotificationListenerWrapper wrapper = (NotificationListenerWrapper)handle2wrapper.get(key);
				// Matching uses equals on the remote listener, so every handle registered for that
				// listener is dropped, not just one.
				if (rnl.equals(wrapper.remoteNotificationListener)) {
					try {
						mbeanServer.removeNotificationListener(wrapper.objectName, wrapper);
					}
					catch (Exception e) {
						// A failed deregistration is only logged; the key is still marked, so the
						// map does not keep the entry.
						log.warn(
						        "Unable to remove NotificationListener on " + wrapper.objectName + ", " + "mbeanServer=" + mbeanServer,
						        e);
					}
					// mark for removal.
					toBeRemoved.add(key);
				}
			}

			// Remove.
			for (Iterator i = toBeRemoved.iterator(); i.hasNext();) {
				handle2wrapper.remove(i.next());
			}
			if (log.isDebugEnabled()) {
				log.debug("Did remove " + toBeRemoved.size() + " NotificationListeners");
			}
		}
	}

	public void handleNotification(Notification notification, Object handback) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("NotificationListenerWrapper.handleNotification(): before remoteNotificationListener.handleNotification"
				        + "src=" + notification.getSource() + ", " + "type=" + notification.getType() + ", " + "msg="
				        + notification.getMessage());
			}
			// The stored handle is passed on, not the handback received from JMX.
			remoteNotificationListener.handleNotification(notification, handle);
			if (log.isDebugEnabled()) {
				log.debug("handleNotification(): after remoteNotificationListener.handleNotification");
			}
			// Resetting on success means only an unbroken run of failures counts toward the limit.
			errorCount = 0;
		}
		catch (Exception e) {
			++errorCount;
			// The 51st consecutive failure triggers forget; the counter is not reset here, so each
			// further failure calls forget again.
			if (errorCount > 50) {
				if (log.isDebugEnabled()) {
					log.debug("Trying to remove call registered listeners, due to an errorCount > 50 (the client is possible dead");
				}
				forget(remoteNotificationListener);
			}
		}
	}
}
