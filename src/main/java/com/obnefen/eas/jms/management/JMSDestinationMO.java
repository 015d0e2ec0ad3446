/*
 * Reads and writes one destination's settings directly in its preference node, with a default for
 * each key that is absent. Every setter flushes right after it writes, so a change made through
 * management is stored at once. remove undoes what JMSResourceMO.loadDestination set up: the
 * binding at the kernlet, the kernlet's reference to this object, the node and the MBean
 * registration.
 */
package com.obnefen.eas.jms.management;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.jms.JMSKernlet;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.NamingException;

/**
 * Managed object of one JMS destination, kept in its preference node (type, description,
 * jndiName, maxRetransmit, retransmitDelay, errorDestination). The provider reads the
 * retransmission settings when it stores a message for the destination.
 */
public class JMSDestinationMO extends AbstractJ2EEManagedObject implements JMSDestinationMOMBean
{
	protected ObnefenPreferences preferences;
	protected transient JMSKernlet kernlet;

	public JMSDestinationMO(MBeanServer mbeanServer, ObjectName objectName, JMSKernlet kernlet,
			ObnefenPreferences preferences) throws NotCompliantMBeanException,
			InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		this.kernlet = kernlet;
		this.preferences = preferences;
	}

	public String getDestinationName()
	{
		// The destination's name is the name of its preference node, which is also the key passed
		// to the kernlet's setDestinationMO.
		return preferences.name();
	}

	public String getDescription()
	{
		return preferences.get("description", null);
	}

	public void setDescription(String description) throws BackendStoreException
	{
		preferences.put("description", description);
		preferences.flush();
	}

	public String getJndiName()
	{
		// With no jndiName stored, a destination node named "orders" is bound as "jms/orders".
		return preferences.get("jndiName", "jms/" + getDestinationName());
	}

	public String getType()
	{
		return preferences.get("type", "javax.jms.Queue");
	}

	/**
	 * Only the exact type string of a topic counts; an absent or any other type makes the
	 * destination a queue.
	 */
	boolean isTopic()
	{
		return "javax.jms.Topic".equals(getType());
	}

	public int getMaxRetransmit()
	{
		// -1 when the node stores no value; the resource interface states that -1 retransmits
		// without limit.
		return preferences.getInt("maxRetransmit", -1);
	}

	public void setMaxRetransmit(int maxRetransmit) throws BackendStoreException
	{
		preferences.putInt("maxRetransmit", maxRetransmit);
		preferences.flush();
	}

	public int getRetransmitDelay()
	{
		return preferences.getInt("retransmitDelay", 0);
	}

	public void setRetransmitDelay(int retransmitDelay) throws BackendStoreException
	{
		preferences.putInt("retransmitDelay", retransmitDelay);
		preferences.flush();
	}

	public String getErrorDestination()
	{
		return preferences.get("errorDestination", null);
	}

	public void setErrorDestination(String errorDestination) throws BackendStoreException
	{
		preferences.put("errorDestination", errorDestination);
		preferences.flush();
	}

	/**
	 * Unbinds the destination, drops its subscriptions at the provider, and forgets its
	 * configuration.
	 */
	public void remove() throws NamingException, JMSException, BackendStoreException, JMException,
			RemoteException
	{
		// The JNDI name is read before removeNode, because getJndiName reads it from the node that
		// is about to be removed. Unregistering comes last, after the configuration is gone.
		kernlet.removeDestination(getJndiName());
		kernlet.setDestinationMO(getDestinationName(), null);
		preferences.removeNode();
		unregister();
	}
}
