package com.obnefen.eas.connector.management;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.connector.kernlet.ConnectorArchitectureKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of the JCA resource of a system container. Its resource adapters are child MBeans
 * found by querying for the same J2EEServer and J2EEConnectorResource key properties.
 */
public class ConnectorResourceMO extends J2EEResourceImpl implements ConnectorResourceMOMBean {

	private static final Category log = Category.getInstance(ConnectorResourceMO.class);

	/** Holds the preferences node of the kernlet */
	protected ObnefenPreferences preferences;

	protected transient ConnectorArchitectureKernlet kernlet;

	/** ResourceAdapterMO by Connector */
	private HashMap resourceAdapters = new HashMap();

	public ConnectorResourceMO(MBeanServer mbeanServer, ObjectName objectName, ConnectorArchitectureKernlet kernlet)
			throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException,
			RemoteException {
		super(mbeanServer, objectName);
		this.kernlet = kernlet;
	}

	public void configure(ObnefenPreferences p) {
		preferences = p;
		if (log.isDebugEnabled())
			log.debug("configure, preferences=" + p.name());
	}

	/**
	 * Returns the MO of the given RAR, registering it on the first call; null if it cannot be
	 * registered.
	 */
	public ResourceAdapterMO getResourceAdapter(Connector connector) {
		synchronized (resourceAdapters) {
			ResourceAdapterMO mo = (ResourceAdapterMO) resourceAdapters.get(connector);
			if (mo == null) {
				try {
					mo = new ResourceAdapterMO(getMBeanServer(), new ObjectName(Util.createResourceAdapterName(connector
							.getName(), objectName.getKeyProperty("J2EEServer"), objectName
							.getKeyProperty("J2EESystemContainer"), objectName.getKeyProperty("name"), null)), connector);
				} catch (Exception ex) {
					log.error("Failed to register ManagedObject of resource adapter " + connector.getName(), ex);
					return null;
				}
				resourceAdapters.put(connector, mo);
			}
			return mo;
		}
	}

	/**
	 * The resource adapters of this resource are unregistered with it.
	 */
	public void unregister() throws RemoteException, MBeanRegistrationException, InstanceNotFoundException {
		try {
			unregister("j2eeType=ResourceAdapter,J2EEServer=" + objectName.getKeyProperty("J2EEServer")
					+ ",J2EEConnectorResource=" + objectName.getKeyProperty("name") + ",*");
		} catch (JMException ex) {
			log.warn("Failed to unregister resource adapters of " + objectName, ex);
		}
		super.unregister();
	}
}
