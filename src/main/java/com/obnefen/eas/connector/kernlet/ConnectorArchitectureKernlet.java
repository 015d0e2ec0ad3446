/*
 * Runs resource adapters inside a bean-context container. Connectors queued by addConnector are
 * started on doStart, each through a ResourceAdapterController that shares one lazily created
 * bootstrap context. doStart looks up the transaction manager service, installs the adapters, and
 * publishes the outbound service provider in the bean context. It also registers an inbound
 * messaging provider for each started adapter that has an inbound part, then builds management
 * objects. doStop cancels bootstrap timers, withdraws those registrations, stops the controllers,
 * and releases the looked-up services and managed objects; doStart relies on doInit having created
 * the provider it registers.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.OutboundResourceAdapterService;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.eas.connector.management.ConnectorResourceMO;
import com.obnefen.eas.connector.management.ResourceAdapterMO;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.ArrayIterator;
import com.obnefen.util.ThreadPool;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class ConnectorArchitectureKernlet extends AbstractEASKernlet {
	private static final Category log = Category.getInstance(ConnectorArchitectureKernlet.class);

	protected ArrayList connectors; // ArrayList<Connector>
	protected ArrayList raControllers; // ArrayList<ResourceAdapterController>
	protected OutboundResourceAdapterServiceProvider serviceProvider;
	protected ComponentTransactionManager componentTransactionManager;
	protected RecoveryManager recoveryManager;
	private DefaultBootstrapContext bootstrapContext;
	private ArrayList raproviders;
	private SystemManager systemManager;
	protected ManagementHelper managementHelper;

	boolean isStarting() {
		if (state == 3)
			return true;
		return false;
	}

	boolean isStarted() {
		if (state == 4)
			return true;
		return false;
	}

	boolean isStopping() {
		if (state == 5)
			return true;
		return false;
	}

	/**
	 * True in any of the three states tested by isStarting, isStarted and isStopping.
	 */
	boolean isActive() {
		if (isStarted() || isStarting() || isStopping())
			return true;
		return false;
	}

	public ConnectorArchitectureKernlet() {
		// Set name and runlevel.
		setName("Java Connector Architecture Kernlet");
		setRunLevel(8);		

		// Created here so addConnector works before init or start; doStop never clears it, so a
		// restart reinstalls every connector added so far.
		connectors = new ArrayList();
	}
	
	protected void doConfigure() {
	}

	// =========================================
	class ManagementHelper {

		MBeanServer mbeanServer;
		String serverName;
		/**
		 * Null until loadConnectorConfig runs, so the other helper methods must be called after
		 * it.
		 */
		ConnectorResourceMO connectorResourceMo;
		private String systemName;

		ManagementHelper(MBeanServer mbeanServer, String server, String systemName) {
			this.mbeanServer = mbeanServer;
			this.serverName = server;
			this.systemName = systemName;
		}

		/**
		 * Builds the JCA resource's object name from the server and system names and configures it
		 * from the kernlet's preferences.
		 */
		protected void loadConnectorConfig() throws Exception {
			connectorResourceMo = new ConnectorResourceMO(mbeanServer, new ObjectName(Util.createConnectorResourceName("JCA",
					serverName, systemName, null)), ConnectorArchitectureKernlet.this);

			connectorResourceMo.configure(ConnectorArchitectureKernlet.this.preferences);
		}

		protected void unregisterManagedObjects() throws Exception {
			connectorResourceMo.unregister();
		}
		
		/**
		 * doStart calls this once per started controller and discards the returned object.
		 */
		public ResourceAdapterMO getResourceAdapterMO(Connector connector) {
			return connectorResourceMo.getResourceAdapter(connector);
		}
		
	}

	protected void doInit() throws KernletInitException {
		super.doInit(); // always call "super"

		// Created once per init and kept across stop and start, so selectors added to its map
		// survive a stop.
		serviceProvider = new OutboundResourceAdapterServiceProvider();
	}

	OutboundResourceAdapterServiceProvider getServiceProvider() {
		return serviceProvider;
	}

	// ==========================================

	public void addConnector(Connector con) {
		if (log.isDebugEnabled())
			log.debug("Adding RAR: " + con.getName());
		// No duplicate check: a connector added twice is installed by two controllers.
		connectors.add(con);
	}

	// ==========================================

	public void doStart() throws KernletStartException {
		super.doStart(); // always call "super"

		BeanContextServices bcs = (BeanContextServices) this.getBeanContext();
		try {
			// The kernlet is both requestor and revocation listener; a TooManyListenersException
			// aborts the start.
			componentTransactionManager = (ComponentTransactionManager) bcs.getService(this, this,
					ComponentTransactionManager.class, null, this);
		} catch (TooManyListenersException e) {
			log.error("Unable to locate ComponentTransactionManager: TooManyListenersException");
			throw new KernletStartException(this, e, "Unable to locate ComponentTransactionManager service");
		}

		// installConnectors must come first because it fills raproviders, which
		// registerConnectorPoolServices iterates, and raControllers, which the management loop
		// below reads.
		installConnectors();
		// Register connector pool service and inbound messaging service instances.
		registerConnectorPoolServices();

		// The JCA resource and its started adapters become managed objects; a failure here is only
		// logged.
		try {
			J2EEManagementService mgmtService = getJ2EEManagementService();
			managementHelper = new ManagementHelper(mgmtService.getMBeanServer(), mgmtService.getServerNamePart(),
					getSystemContainer().getContainerName());
			managementHelper.loadConnectorConfig();
			for (int i = 0; i < raControllers.size(); i++)
				managementHelper.getResourceAdapterMO(((ResourceAdapterController) raControllers.get(i)).getConnector());
		} catch (Exception e) {
			log.warn("JCA module failed to initialize its management aspect", e);
		}
	}

	void releaseSystemManager() {
		if (systemManager != null) {
			BeanContextServices bcs = (BeanContextServices) this.getBeanContext();
			bcs.releaseService(this, this, systemManager);
		}
	}

	public SystemContainer getSystemContainer() {
		return (SystemContainer) this.getBeanContext();
	}

	/**
	 * Caches the service; the revocation listener clears the cache so the next call looks it up
	 * again, and a TooManyListenersException yields null.
	 */
	private SystemManager getSystemManager() {
		if (systemManager != null)
			return systemManager;
		BeanContextServices bcs = (BeanContextServices) this.getBeanContext();
		try {
			systemManager = (SystemManager) bcs.getService(this, this, SystemManager.class, null,
					new BeanContextServiceRevokedListener() {

						public void serviceRevoked(BeanContextServiceRevokedEvent e) {
							systemManager = null;
						}

					});
		} catch (TooManyListenersException e) {
			return null;
		}
		return systemManager;
	}

	protected ComponentTransactionManager getComponentTransactionManager() {
		return componentTransactionManager;
	}

	/**
	 * Rebuilds both lists on every call. A controller whose start returns false is dropped and
	 * gets no inbound provider: with connectors A, B, C where B fails, raControllers holds A and
	 * C.
	 */
	protected void installConnectors() {
		// Create RAR installer for this module
		raControllers = new ArrayList();
		raproviders = new ArrayList();

		// Install all registered RARs
		Iterator i = connectors.iterator();
		while (i.hasNext()) {
			Connector con = (Connector) i.next();
			ResourceAdapterController raController = new ResourceAdapterController(this, con);
			// May pass null when the recovery manager lookup failed.
			raController.setRecoveryManager(getRecoveryManager());
			if (raController.start(getBootstrapContext())) {
				raControllers.add(raController);
				if (con.getInboundResourceAdapter() != null)
				{
					raproviders.add(new InboundMessagingService(con.getClassLoader(), raController, getComponentTransactionManager()));
				}
			}
		}
	}

	/**
	 * One context is shared by all controllers and survives doStop, so a restart reuses it and its
	 * work manager.
	 */
	protected DefaultBootstrapContext getBootstrapContext() {
		if (bootstrapContext == null) {
			bootstrapContext = new DefaultBootstrapContext(this);
		}
		return bootstrapContext;
	}

	protected void doStop() throws KernletStopException {
		super.doStop(); // always call "super"
		// Timers are cancelled and services withdrawn before the controllers are stopped.
		getBootstrapContext().cancelTimers();
		unregisterConnectorPoolServices();

		// Null when installConnectors never ran; set back to null so getFactoryController finds
		// nothing after a stop.
		if (raControllers != null) {
			// Uninstall all registered RARs
			Iterator i = raControllers.iterator();
			while (i.hasNext()) {
				ResourceAdapterController installer = (ResourceAdapterController) i.next();
				installer.stop();
			}
			raControllers = null;
		}

		releaseSystemManager();

		if (recoveryManager != null) {
			BeanContextServices bcs = (BeanContextServices) this.getBeanContext();
			bcs.releaseService(this, this, recoveryManager);
			// Cleared so the next start looks the service up again.
			recoveryManager = null;
		}

		if (managementHelper != null) {
			try {
				managementHelper.unregisterManagedObjects();
			} catch (Exception e) {
				log.warn("JCA module failed to unregister ManagedObjects", e);
			}
			managementHelper = null;
		}
	}

	/**
	 * Lazily looks up the service; on TooManyListenersException it logs and returns null, and the
	 * lookup is retried on the next call.
	 */
	private RecoveryManager getRecoveryManager() {
		if (recoveryManager == null) {
			BeanContextServices bcs = (BeanContextServices) this.getBeanContext();
			try {
				recoveryManager = (RecoveryManager) bcs.getService(this, this, RecoveryManager.class, null, this);
			} catch (TooManyListenersException ex) {
				log.error("getRecoveryManager", ex);
			}
		}
		return recoveryManager;
	}

	protected void registerConnectorPoolServices() throws KernletStartException {

		BeanContextServices bcs = (BeanContextServices) this.getBeanContext();

		// addService returns false when an OutboundResourceAdapterService provider is already
		// present; the inbound providers below are still registered before the exception is
		// thrown.
		boolean successfull = bcs.addService(OutboundResourceAdapterService.class, serviceProvider);

		SystemContainer sc = getSystemContainer();
		for (int i = 0; i < raproviders.size(); i++) {
			InboundMessagingService p = (InboundMessagingService) raproviders.get(i);
			sc.registerInboundMessagingProvider(p);
		}

		if (!successfull) // service was already in beancontext register
			throw new KernletStartException(this, null,
					"Failed to register ConnectorPoolServiceProvider object in parent bean context "
							+ "(a ConnectorPoolService instance allreay exists!)");
	}

	protected void unregisterConnectorPoolServices() throws KernletStopException {

		BeanContextServices bcs = (BeanContextServices) this.getBeanContext();

		// Passing true asks the bean context to revoke current users of the service immediately
		// rather than waiting for them to release it.
		bcs.revokeService(OutboundResourceAdapterService.class, serviceProvider, true);

		SystemContainer sc = getSystemContainer();
		for (int i = 0; i < raproviders.size(); i++) {
			InboundMessagingService p = (InboundMessagingService) raproviders.get(i);
			if (sc != null) {
				sc.releaseInboundMessagingProvider(p);
			}

		}
	}

	/**
	 * <p>
	 * BeanContextService provider class that provides OutboundResourceAdapterService objects (or connection factories) in the
	 * <code>getService()</code> method based on the selector object, which is either a JNDI name string or a ResourceReference.
	 * </p>
	 */
	public class OutboundResourceAdapterServiceProvider implements BeanContextServiceProvider {

		/**
		 * Snapshot of the map's keys, replaced whole under the map lock and read without it; null
		 * until the first add or remove.
		 */
		String[] serviceSelectors;
		/**
		 * Maps JNDI names to services; its own monitor guards every read and write of it.
		 */
		HashMap serviceMap = new HashMap();

		OutboundResourceAdapterServiceProvider() {
			super();
		}

		/**
		 * Removing an unknown selector leaves the map as is but still rebuilds the snapshot.
		 */
		public void removeService(String selector) {
			synchronized (serviceMap) {
				serviceMap.remove(selector);
				rebuildSelectors();
			}
		}

		/**
		 * Add a service under a given selector.
		 * 
		 * @throws IllegalStateException
		 *           if we already contain a service under that selector.
		 */
		public void addService(OutboundResourceAdapterService cps, String selector) {
			synchronized (serviceMap) {
				if (serviceMap.containsKey(selector)) {
					throw new IllegalStateException("Already contains a ConnectorService at " + selector);
				}
				serviceMap.put(selector, cps);
				rebuildSelectors();
				if (log.isDebugEnabled())
					log.debug(toString() + ": addService(): " + selector + " => " + cps);
			}
		}

		/**
		 * Replaces serviceSelectors by a new array of the selectors in serviceMap. Called with the
		 * serviceMap lock held.
		 */
		private void rebuildSelectors() {
			// A new array instead of an in-place update, so an iterator already handed out keeps
			// its old snapshot.
			String[] newServiceSelectors = new String[serviceMap.size()];
			serviceMap.keySet().toArray(newServiceSelectors);
			this.serviceSelectors = newServiceSelectors;
		}

		public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
			return new ArrayIterator(serviceSelectors);
		}

		/**
		 * Returns the service, or a connection factory created by it.
		 * 
		 * @param serviceSelector
		 *          a JNDI name String or a ResourceReference.
		 */
		public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
			// A String selector "jdbc/X" with serviceClass OutboundResourceAdapterService returns
			// the mapped service. The same String with the factory interface returns null because
			// ref stays null. A ResourceReference whose JNDI name is mapped and whose serviceClass
			// equals the service's connection factory interface gets a new factory built from that
			// reference.
			OutboundResourceAdapterService service;
			ResourceReference ref = null;
			String jndiName;
			if (serviceSelector instanceof String) {
				jndiName = (String) serviceSelector;
			} else if (serviceSelector instanceof ResourceReference) {
				ref = (ResourceReference) serviceSelector;
				jndiName = ref.getJndiName(); 
			} else {
				return null;
			}

			if (log.isDebugEnabled())
				log.debug(toString() + ": getService(): serviceClass=" + serviceClass.getName() + ", selector=" + jndiName
						+ " --> " + serviceMap.get(jndiName));
			synchronized (serviceMap) {
				service = (OutboundResourceAdapterService) serviceMap.get(jndiName);
			}

			if (service != null) {
				if (serviceClass == OutboundResourceAdapterService.class) {
					if (log.isDebugEnabled())
						log.debug("getService():selector=" + jndiName + " --> " + service);
					return service;
				} else if (serviceClass == service.getConnectionFactoryInterface() && ref != null) {
					try {
						return service.createConnectionFactory(ref);
					} catch (ResourceException ex) {
						log.error("cannot get resource", ex);
					}
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("no service found for " + jndiName);
			}
			return null;
		}

		/**
		 * Nothing is held per requestor, so releasing needs no work.
		 */
		public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
		}
	}

	protected ThreadPool getThreadPool() {
		// Always the pool named "DefaultThreadPool".
		return super.getThreadPool("DefaultThreadPool");
	}
	protected TransactionManager getTransactionManager() {
		return super.getTransactionManager();
	}

	/**
	 * Returns the controller of the managed connection factory bound at the given JNDI name, or null if none is found.
	 */
	public ManagedConnectionFactoryController getFactoryController(String jndiName) {

		// Controllers are searched in install order and the first one that knows the name wins;
		// returns null while the kernlet is stopped.
		if (raControllers != null) {
			// Search all installed RARs
			Iterator i = raControllers.iterator();
			while (i.hasNext()) {
				ResourceAdapterController installer = (ResourceAdapterController) i.next();
				ManagedConnectionFactoryController mcfc = installer.getFactoryController(jndiName);
				if (mcfc != null)
					return mcfc;
			}
		}
		return null;
	}	
	
}
