package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

/**
 * Base class for all management objects, i.e. domain, server, application, session-pool.
 * 
 * 
 */
public abstract class AbstractJ2EEManagedObject implements J2EEManagedObject,
													   NotificationBroadcaster {

	protected ObjectName objectName;
	protected NotificationBroadcasterSupport notificationBroadcaster;
	protected transient MBeanServer mbeanServer;

	private static final Category log = Category.getInstance(AbstractJ2EEManagedObject.class);
	
    /**
     * Shared by every management object; while it is null, getState falls back to the
     * PortableRemoteObjectExt default state.
     */
    private static PortableRemoteObjectState managementState = null;

    public static void setPortableRemoteObjectState(PortableRemoteObjectState state) {
        managementState = state;
    }

    /**
     * Reads the static field once, so a concurrent setPortableRemoteObjectState cannot switch the
     * state between the null test and the return.
     */
    private static PortableRemoteObjectState getState( ) {
        PortableRemoteObjectState state = managementState;
        if( state == null ) {
        	if (log.isDebugEnabled()) {
                log.warn("using default state for exporting management object");
        	}
            return PortableRemoteObjectExt.getState();
        } else {
            return state;
        }
    }
    
    public AbstractJ2EEManagedObject(MBeanServer mbeanServer, ObjectName name) 
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
		this.objectName = name;
		try {
			// Export runs between push and pop so that it uses the management state; popping in
			// finally keeps the state stack balanced even when exportObject throws.
			PortableRemoteObjectExt.pushState(getState());
			PortableRemoteObject.exportObject(this);
		} finally {
			PortableRemoteObjectExt.popState();
		}
		// Registration happens only after a successful export, so a failed export never leaves a
		// registered MBean behind.
		registerWithMBeanServer(mbeanServer);
    }

    /**
     * This constructor neither exports nor registers; exportAndRegisterWithMBeanServer does both
     * later.
     */
    protected AbstractJ2EEManagedObject()
	 throws RemoteException {
    }

    public void registerWithMBeanServer(MBeanServer mbeanServer)
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
	 	// The server is stored even when it is null; a null server just skips registration.
	 	this.mbeanServer = mbeanServer;
	 	if (mbeanServer != null) {
	 		try {
	 			PortableRemoteObjectExt.pushState(getState());
	 			mbeanServer.registerMBean(this, objectName);
	 		} finally {
		 		PortableRemoteObjectExt.popState();
	 		}
	 	}
    }
    
    /**
     * Same export-then-register order as the public constructor, for objects built with the
     * protected no-argument one.
     */
    public void exportAndRegisterWithMBeanServer(MBeanServer mbeanServer, ObjectName name)
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
	 	this.objectName = name;
		try {
			PortableRemoteObjectExt.pushState(getState());
			PortableRemoteObject.exportObject(this);
		} finally {
            PortableRemoteObjectExt.popState();
		}
	 	registerWithMBeanServer(mbeanServer);
    }
    
    public Remote getStub() throws NoSuchObjectException {
    	try {
    		PortableRemoteObjectExt.pushState(getState());
    		// The stub is taken under the same state that the export used.
    		return PortableRemoteObject.toStub(this);
    	} finally {
    		PortableRemoteObjectExt.popState();
    	}
    }

	public String getObjectName() {
	 	return objectName.toString();
	}

	/**
	 * The lowercase-named accessors delegate to their camel-case forms, so an override of the
	 * camel-case method covers both names.
	 */
	public String getobjectName() {
	 	return getObjectName();
	}

	public ObjectName objectName() {
		return objectName;
	}

	public boolean isStateManageable() throws RemoteException {
	 	return false;
	}

	public boolean isstateManageable() throws RemoteException {
	 	return isStateManageable();
	}

	public boolean isStatisticsProvider() throws RemoteException {
	 	return false;
	}

	public boolean isstatisticsProvider() throws RemoteException {
	 	return isStatisticsProvider();
	}

	public boolean isEventProvider() throws RemoteException {
	 	return false;
	}

	public boolean iseventProvider() throws RemoteException {
	 	return isEventProvider();
	}

	//---------------------------------------------------------------------------
	//	NotificationBroadcaster Interface Implementation
	//---------------------------------------------------------------------------
	
	
   /**
    * Adds a listener to this MBean.
    *
    * @param listener The listener object which will handle the
    * notifications emitted by the registered MBean.
    * @param filter The filter object. If filter is null, no
    * filtering will be performed before handling notifications.
    * @param handback An opaque object to be sent back to the
    * listener when a notification is emitted. This object cannot be
    * used by the Broadcaster object. It should be resent unchanged
    * with the notification to the listener.
    *
    * @exception java.lang.IllegalArgumentException Listener parameter is null.
    * @see #removeNotificationListener
    */
	public void addNotificationListener(	NotificationListener listener,
							   				NotificationFilter filter,
							   				Object handback) {
		// The broadcaster is created lazily, so adding, removing or sending works even before any
		// listener exists.
		ensureNotificationBroadcaster().addNotificationListener(listener, filter, handback);
	}
	
	/**
	 * Removes a listener from this MBean. If the listener has been registered
	 * with different handback objects or notification filters, all entries
	 * corresponding to the listener will be removed.
	 * @param listener The listener object which will handle the notifications emitted by the registered MBean.
	 * This method will remove all the information related to this listener.
	 * @exception javax.management.ListenerNotFoundException The listener is not registered in the MBean.
	 */
	public void removeNotificationListener(NotificationListener listener)
	 throws ListenerNotFoundException {
		ensureNotificationBroadcaster().removeNotificationListener(listener);
    }

	/**
	 * Returns an array indicating, for each notification this MBean may send, the
	 * name of the Java class of the notification and the notification type.
	 * @return the array of possible notifications.
	 */
    public MBeanNotificationInfo[] getNotificationInfo() {
    	return ensureNotificationBroadcaster().getNotificationInfo();
    }

	/**
	 * Ensures that the notificationBroadcaster attribute is not null.
	 */
	protected NotificationBroadcasterSupport ensureNotificationBroadcaster() {
		if (notificationBroadcaster == null) {
			notificationBroadcaster = new NotificationBroadcasterSupport();
		}

		return notificationBroadcaster;
	}

	/**
	 * Send a notification.
	 * @param notification The notification.
	 */
	public void sendNotification(Notification notification) {
		if (log.isDebugEnabled()) {
			log.debug("sendNotification: sender=" + objectName
			           + ", src=" + notification.getSource()
					   + ", notification.type=" + notification.getType()
					   + ", message=" + notification.getMessage()
    		           + ", userData=" + notification.getUserData());
		}

		ensureNotificationBroadcaster().sendNotification(notification);
	}

	/**
	 * Send a notification.
	 * @param type The type. This may be a String that denotes a J2EE defined
	 * <code>state change notification</code>, or it may be an arbitrary string.
	 * @param sequenceNumber The notification's sequence number within the source object.
	 * @param message The notification message.
	 */
	public void sendNotification(String type, int sequenceNumber, String message, Object userData) {
		ObnefenNotification notification =
		 new ObnefenNotification(type, objectName, sequenceNumber, message);

		// With null userData the notification's user data is simply left unset.
		if (userData != null) {
		 	notification.setUserData(userData);
		}

    	sendNotification(notification);
	}

	// ----------------------------------------------------------------------------------------

	protected String			getDomainNamePart	(  )  throws  JMException
	{
		return objectName.getDomain( );
	}

	protected MBeanServer		getMBeanServer ()
	{
		return mbeanServer;
	}

	protected String [] collectObjectNames(String query)
	 throws JMException {
		ObjectName objectNamePattern;

		// The query is appended to this object's own domain. For example, domain "eas" and query
		// "j2eeType=WebModule,*" give the pattern "eas:j2eeType=WebModule,*".
		objectNamePattern = new ObjectName(getDomainNamePart() + ":" + query);

		Set queryResult = getMBeanServer().queryNames(objectNamePattern, null) ;

		if (queryResult != null) {
			String [] result = new String[queryResult.size()];
			Iterator i = queryResult.iterator();

			// The array is sized from the set and filled in one pass; element order follows the
			// set's iteration order.
			for (int n = 0; n < result.length; ++ n) {
				result[n] = ((ObjectName) i.next()).toString();
			}

			return result;
		}

		return new String[0];
	}

	protected String [] collectNames(String query)
	 throws JMException {
		ObjectName objectNamePattern;

		objectNamePattern = new ObjectName(getDomainNamePart() + ":" + query);

		Set queryResult = getMBeanServer().queryNames(objectNamePattern, null) ;

		if (queryResult != null) {
			String [] result = new String[queryResult.size()];
			Iterator i = queryResult.iterator();

			for (int n = 0; n < result.length; ++ n) {
				// getKeyProperty returns null for a matched name without a "name" key, so entries
				// may be null.
				result[n] = ((ObjectName) i.next()).getKeyProperty("name");
			}

			return result;
		}

		return new String[0];
	}

	@SuppressWarnings( "unchecked" ) // allow raw rype
	protected void collectObjectNamesInto( Collection cltn, String query )
	 throws JMException
	{
		ObjectName objectNamePattern;

		objectNamePattern = new ObjectName(getDomainNamePart() + ":" + query);

		Set queryResult = getMBeanServer().queryNames(objectNamePattern, null) ;

		if (queryResult != null) {
			for (Iterator i = queryResult.iterator(); i.hasNext();) {
				// Results are appended to the caller's collection, and existing entries are kept.
				cltn.add(((ObjectName) i.next()).toString());
			}
		}
	}

	/**
	 * Deletes all of the objects in this namespace matching the given query.
	 */
	public void unregister(String query)
	 throws RemoteException, JMException {
		ObjectName objectName;
		// Names are copied into an array first, so unregistering does not alter a set that is
		// still being walked. If one unregisterMBean call throws, earlier matches stay
		// unregistered and later ones are left in place.
		String [] objectNames = collectObjectNames(query);

		for (int n = 0; n < objectNames.length; ++ n) {
			if (log.isDebugEnabled()) {
				log.debug("unregister: objectName="  + objectNames[n]);
			}

			objectName = new ObjectName(objectNames[n]);

			getMBeanServer().unregisterMBean(objectName);
		}
	}

	public void unregister( )
	 throws RemoteException, MBeanRegistrationException, InstanceNotFoundException {
		// The MBean is unregistered, when a server is set, before it is unexported; if
		// unregisterMBean throws, the object stays exported.
		MBeanServer server = getMBeanServer();
		if (server != null) {
			server.unregisterMBean(objectName);
		}

		try {
			PortableRemoteObjectExt.pushState(getState());
	        PortableRemoteObject.unexportObject(this);
		} finally {
            PortableRemoteObjectExt.popState();
		}

		// Dropping the broadcaster releases all listeners. A later call creates a fresh, empty
		// broadcaster.
		notificationBroadcaster = null;
	}

	public void sendAttributeChangedNotification(String attribute) {
		// The sequence number is always 1, and the attribute name is sent both as the message and
		// as the user data.
		sendNotification("j2ee.attribute.changed",
					  1,
					  attribute,
					  attribute);
	}
}
