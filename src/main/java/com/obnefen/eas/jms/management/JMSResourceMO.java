/*
 * Loads and creates the JMS connection factories and destinations stored under the resource's
 * preference node. configure takes the provider's data source settings from the node, then passes
 * each child of connectionFactories to loadConnectionFactory and each child of destinations to
 * loadDestination. Those turn stored keys into kernlet calls: a factory becomes an options string,
 * and a destination gets a registered JMSDestinationMO plus a topic or queue binding. The create
 * operations first write a new child node and flush it, then load it the same way, so a created
 * entry is loaded again by later configure calls.
 */
package com.obnefen.eas.jms.management;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.jms.JMSKernlet;
import com.obnefen.eas.jms.JMSProviderImpl;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of the server's JMS resource. Its preference node (the JMS kernlet's
 * "resource" node) holds the provider's data source settings and the child nodes
 * connectionFactories/<name> and destinations/<name>; configure binds them all, and the create
 * operations add new ones to the node.
 */
public class JMSResourceMO extends J2EEResourceImpl implements JMSResourceMOMBean
{
	private static final Category log = Category.getInstance(JMSResourceMO.class);

	/**
	 * Set only by configure, so configure has to run before either create operation, which both
	 * read child nodes from it.
	 */
	protected ObnefenPreferences preferences;
	protected transient JMSKernlet kernlet;
	protected transient JMSProviderImpl provider;

	public JMSResourceMO(MBeanServer mbeanServer, ObjectName objectName, JMSKernlet kernlet,
			JMSProviderImpl provider) throws NotCompliantMBeanException,
			InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		this.kernlet = kernlet;
		this.provider = provider;
	}

	/**
	 * A factory or destination that fails is logged and skipped, so the others are still bound.
	 */
	public void configure(ObnefenPreferences p) throws Exception
	{
		preferences = p;
		// A key missing from the node leaves the provider's current value in place.
		provider.setDataSourceName(p.get("dataSourceName", provider.getDataSourceName()));
		provider.setDataSourceUser(p.get("dataSourceUser", provider.getDataSourceUser()));
		provider.setDataSourcePassword(p.get("dataSourcePassword", provider.getDataSourcePassword()));

		ObnefenPreferences factories = p.node("connectionFactories");
		String[] names = factories.childrenNames();
		for (int i = 0; i < names.length; i++) {
			try {
				loadConnectionFactory(factories.node(names[i]));
			} catch (Exception ex) {
				log.error("Failed to load JMS connection factory " + names[i], ex);
			}
		}

		ObnefenPreferences destinations = p.node("destinations");
		names = destinations.childrenNames();
		for (int i = 0; i < names.length; i++) {
			try {
				loadDestination(destinations.node(names[i]));
			} catch (Exception ex) {
				log.error("Failed to load JMS destination " + names[i], ex);
			}
		}
	}

	void loadConnectionFactory(ObnefenPreferences f) throws Exception
	{
		// Builds "user=<u>;password=<p>" and appends ";clientId=<id>" only when a non-empty client
		// ID is stored, matching the kernlet's ';'-separated key=value options.
		StringBuffer options = new StringBuffer("user=").append(f.get("userName", "j2ee"))
				.append(";password=").append(f.get("password", "j2ee"));
		String clientID = f.get("clientId", null);
		if (clientID != null && clientID.length() > 0)
			options.append(";clientId=").append(clientID);
		// Without a stored jndiName a factory node named "cf" is bound as "jms/cf".
		String jndiName = f.get("jndiName", "jms/" + f.name());
		// Any type other than the exact topic factory name, an absent one included, gives a queue
		// connection factory.
		if ("javax.jms.TopicConnectionFactory".equals(f.get("type", null)))
			kernlet.createTopicConnectionFactory(jndiName, options.toString());
		else
			kernlet.createQueueConnectionFactory(jndiName, options.toString());
	}

	JMSDestinationMO loadDestination(ObnefenPreferences d) throws Exception
	{
		String name = d.name();
		// The destination's MBean name is built from its node name together with the name and
		// J2EEServer keys of this resource's own object name, so it sits under the same server and
		// resource.
		ObjectName moName = new ObjectName(
				Util.createJMSDestinationName(name, objectName.getKeyProperty("name"),
						objectName.getKeyProperty("J2EEServer"), null));
		JMSDestinationMO mo = new JMSDestinationMO(getMBeanServer(), moName, kernlet, d);
		// The JMSDestinationMO constructor has already registered the MBean with the server, so if
		// the topic or queue cannot be created it is unregistered again before the error is
		// rethrown.
		try {
			if (mo.isTopic())
				kernlet.createTopic(mo.getJndiName(), "name=" + name);
			else
				kernlet.createQueue(mo.getJndiName(), "name=" + name);
		} catch (Exception ex) {
			mo.unregister();
			throw ex;
		}
		// The kernlet learns of the managed object only after the binding succeeded.
		kernlet.setDestinationMO(name, mo);
		return mo;
	}

	public String createDestination(String name, String description, String jndiName, String type)
		throws Exception
	{
		return createDestination(name, description, jndiName, type, -1, 0, null);
	}

	public String createDestination(String name, String description, String jndiName, String type,
			int maxRetransmit, int retransmitDelay, String errorDestination) throws Exception
	{
		ObnefenPreferences destinations = preferences.node("destinations");
		// A name that already has a node is refused before anything is written, so an existing
		// destination's settings are never overwritten.
		if (destinations.nodeExists(name))
			throw new InstanceAlreadyExistsException("A JMS destination with name " + name
					+ " already exists");
		ObnefenPreferences d = destinations.node(name);
		d.put("type", type);
		if (description != null)
			d.put("description", description);
		d.put("jndiName", jndiName == null ? "jms/" + name : jndiName);
		d.putInt("maxRetransmit", maxRetransmit);
		d.putInt("retransmitDelay", retransmitDelay);
		if (errorDestination != null)
			d.put("errorDestination", errorDestination);
		// Flushed before loading, because the destination's managed object reads its settings from
		// this node.
		d.flush();
		try {
			return loadDestination(d).getObjectName();
		} catch (Exception ex) {
			// On a failed load the new node is removed and its parent flushed, so a later
			// configure does not try to load a destination that was never created.
			d.removeNode();
			destinations.flush();
			throw ex;
		}
	}

	public void createConnectionFactory(String name, String description, String jndiName,
			String type, String userName, String password, String clientID) throws Exception
	{
		ObnefenPreferences factories = preferences.node("connectionFactories");
		if (factories.nodeExists(name))
			throw new InstanceAlreadyExistsException("A JMS connection factory with name " + name
					+ " already exists");
		ObnefenPreferences f = factories.node(name);
		f.put("type", type);
		if (description != null)
			f.put("description", description);
		f.put("jndiName", jndiName == null ? "jms/" + name : jndiName);
		if (userName != null)
			f.put("userName", userName);
		if (password != null)
			f.put("password", password);
		if (clientID != null)
			f.put("clientId", clientID);
		f.flush();
		loadConnectionFactory(f);
	}
}
