/*
 * Runs one named system container as a kernlet. It reads its settings from preferences, creates
 * child containers for JMS switching, replication, component transactions, connectors, EJBs and
 * web applications, then builds a class loader and a meta-model for each archive the repository
 * service reports as deployed, and hands each model to the matching child. Init, start, stop,
 * restart and every child lifecycle call run with one static RMI state pushed first and popped
 * afterwards. An inner helper publishes the container and its enterprise archives as management
 * MBeans and sends state notifications on start and stop. When file monitoring is enabled, a
 * change to a watched file restarts the whole container.
 */
package com.obnefen.eas.systemcontainer;

import com.obnefen.eas.api.container.EjbContainer;
import com.obnefen.eas.api.container.J2EEComponentContainer;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemContainerRestartEvent;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.management.servermodel.J2EEApplicationImpl;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JavaDumpVisitor;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MetaModelFactoryCreateOperations;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cluster.replication.ReplicaSpaceKernlet;
import com.obnefen.eas.comptx.ComponentTransactionManagerKernlet;
import com.obnefen.eas.connector.kernlet.ConnectorArchitectureKernlet;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.threadpool.DefaultThreadPool;
import com.obnefen.eas.toolcommands.javac.JavacCommandImpl;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.DomainUtil;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletEvent;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.AggregateException;
import com.obnefen.util.FileMonitor;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Volume;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;

import org.apache.log4j.Category;

/**
   The DefaultSystemContainer is based on a Volume (the repository cache is also
   a Volume) containing one or more j2ee archives.
   <p><b>Configuration Parameters:</b><br>
   <table>
   <tr>
   	<th>param-name</th><th>param-value </th>
   </tr><tr>
   	<td>containerName</td>
		<td>The name of the container - has to match the repository cache location</td>
   </tr><tr>
   	<td>runLevel</td>
		<td>DEFAULT: 9</td>
   </tr>
   </table>
 */

public class DefaultSystemContainer extends AbstractEASKernlet
		implements SystemContainer, BeanContextServiceProvider {
	/**
	 * Created in the static initializer once the class object has been resolved, and named after
	 * this class.
	 */
	private static final Category log;

	/**
	 * Fallback for fileMonitoringInterval in doConfigure, so the field's initial 5000 is replaced
	 * whenever configuration runs; the value goes to the FileMonitor constructor as its interval.
	 */
	final static int DEFAULT_FILE_MONITOR_INTERVAL = 10000;
	/**
	 * Applied by the constructor, and by setContainerRunLevel when it is given -1.
	 */
	final static int DEFAULT_RUNLEVEL = 9;
	/**
	 * Filled in the static initializer from the comma-separated system property
	 * obnefen.kernel.containers; a container whose name is in this set defaults to
	 * kernelContainer=true in doConfigure.
	 */
	final static HashSet DEFAULT_KERNEL_CONTAINERS;
	/**
	 * Same as DEFAULT_KERNEL_CONTAINERS, but read from obnefen.safemode.containers; it supplies
	 * the default for safeModeContainer.
	 */
	final static HashSet DEFAULT_SAFEMODE_CONTAINERS;

	/**
	 * Required: doConfigure throws if it is absent. It keys the repository-service queries, MBean
	 * names, cluster matching and the web container name.
	 */
	protected String containerName;
	protected String securityRealm;
	protected String description;
	protected String volumeInflateStrategy;
	/**
	 * Integer code converted to and from its preference string by ClassLoaderIsolationLevel; it is
	 * passed to each SystemMetaModelFactory built in _doStart.
	 */
	protected int classLoaderIsolationLevel;
	/**
	 * One handle per deployed archive, set at each start from the repository service; _doStop
	 * closes their volumes and clears the array.
	 */
	protected DirHandle[] archiveDirHandles;
	/**
	 * Parallel to archiveDirHandles: entry n is the root that findArchive opened for archive n, or
	 * null when it found none; _doStop closes each non-null entry's volume.
	 */
	protected DirHandle[] openedJars; //The jars in the repository
	protected EjbContainer ejbContainer;
	protected WebContainer webContainer;
	protected ConnectorArchitectureKernlet connectorContainer;
	protected ComponentTransactionManagerKernlet compTxManager;
	protected ReplicaSpaceKernlet replicaSpaceKernlet;
	/**
	 * The loader built in _doStart, stored only after every archive has been processed; _doStop
	 * invalidates it and sets it to null, and addLibraryToClassPath adds to it.
	 */
	protected DirHandleClassLoader classLoader;
	protected Kernlet jmsswitch;
	/**
	 * Non-null only between a start with monitoring enabled and the next stop; watchDescriptor and
	 * assignModule do nothing with monitoring while it is null.
	 */
	protected FileMonitor fileMonitor;
	/**
	 * Files that hold watched descriptors; handleFilesChanged checks changed files against this
	 * set to decide whether in-place models must be rebuilt.
	 */
	protected HashSet filesContainingDescriptors = new HashSet();
	protected boolean fileMonitoringEnabled = false;
	protected int fileMonitoringInterval = 5000;
	protected boolean kernelContainer;
	private boolean safeModeContainer;
	/**
	 * True only while handleFilesChanged runs a restart after a descriptor file changed; _doStart
	 * reads it to rebuild in-place models.
	 */
	protected boolean rebuildInplaceModels = false;
	protected ManagementHelper managementHelper;
	/**
	 * Set during init by ManagementHelper's cluster checks; createContainers adds a replica space
	 * only when it is true.
	 */
	protected boolean clustered = false;
	/**
	 * Static, so every instance shares the state captured by the first container to reach
	 * beforeInit.
	 */
	protected static PortableRemoteObjectState globalState;
	/**
	 * Stamped in _doStart just before the child containers are created, so it records the latest
	 * start, not the first.
	 */
	protected long startTime;

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the class-wide state, which is the same for every instance.
	 */
	public PortableRemoteObjectState getRMIGlobalState() {
		return globalState;
	}

	protected void initChildren() throws KernletInitException {
		// Pushing globalState makes it the current RMI state while the children initialise; the
		// finally pops it even if a child throws, so the state stack stays balanced.
		PortableRemoteObjectExt.pushState(globalState);
		try {
			super.initChildren();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	protected void startChildren() throws KernletStartException {
		// Same bracketing as initChildren, so children start against the shared state rather than
		// whatever state the calling thread had.
		PortableRemoteObjectExt.pushState(globalState);
		try {
			super.startChildren();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	protected void stopChildren() throws KernletStopException {
		PortableRemoteObjectExt.pushState(globalState);
		try {
			super.stopChildren();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	protected void destroyChildren() throws KernletDestroyException {
		PortableRemoteObjectExt.pushState(globalState);
		try {
			super.destroyChildren();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	/**
	 * This classes hook-method methods are called by the DefaultSystemContainer to perform
	 * different actions related to monitoring etc.
	 *
	 */
	class ManagementHelper {
		/**
		 * Stays null if creating the MBean failed; kernletDidStart, kernletDidStop and
		 * kernletDidDestroy all check for that before using it.
		 */
		J2EESystemContainerMO systemContainerMBean;
		/**
		 * One J2EEApplicationImpl per enterprise archive registered through
		 * addEARToJ2EEManagement; kernletDidStop unregisters them all and clears the list.
		 */
		ArrayList exportedApps = new ArrayList();
		J2EEManagementService managementService;

		ManagementHelper() throws JMException, MalformedObjectNameException {
			// Built from doInit. A failure to create the container MBean is only logged, so init
			// goes on without it, while a failure to get the management service propagates and
			// doInit turns it into a KernletInitException.
			if (log.isDebugEnabled())
				log.debug(new StringBuffer("Creating ManagedObject for system-container ").append(
						DefaultSystemContainer.this.containerName).toString());
			this.managementService = DefaultSystemContainer.this.getJ2EEManagementService();
			try {
				systemContainerMBean = new J2EESystemContainerMO(
						DefaultSystemContainer.this,
						managementService.getMBeanServer(),
						new ObjectName(com.obnefen.eas.api.management.servermodel
								.Util.createSystemContainerName(managementService.getServerNamePart(),
										DefaultSystemContainer.this.containerName,
										null)));
			} catch (Exception e) {
				log.error(new StringBuffer("Failed to register system container (name=").append(
						DefaultSystemContainer.this.containerName).append(") with the J2EE Management System").toString(), e);
			}
			// The cluster check runs only for this exact domain type string; in any other domain
			// clustered keeps its default of false.
			if (DomainUtil.getDomainType().equals("Domain with clusters"))
				checkForCluster();
		}

		/**
		 * Prefers the MBean query when a remote MBean server is reachable and falls back to
		 * preferences if that query throws anything; a failure of the preferences check is only
		 * logged and leaves clustered unchanged.
		 */
		void checkForCluster() {
			if (managementService.isRemoteMBeanServerAvailable()) {
				try {
					checkForClusterUsingMBeans();
					return;
				} catch (Exception e) {
					try {
						checkForClusterUsingPreferences();
					} catch (Exception ex2) {
						log.warn("Failed to check for cluster spec", ex2);
					}
				}
			} else {
				try {
					checkForClusterUsingPreferences();
				} catch (Exception ex2) {
					log.warn("Failed to check for cluster spec", ex2);
				}
			}
		}

		void checkForClusterUsingMBeans() throws Exception {
			// Queries every MBean in the domain with j2eeType=Cluster whose SystemContainerName
			// attribute ends with this container's name; clustered becomes true only for exactly
			// one match, so zero or two results both give false.
			ObjectName on = new ObjectName(new StringBuffer().append(managementService.getDomainNamePart()).append(
					":").append("j2eeType=Cluster,*").toString());
			Set queryResults = managementService.getMBeanServer().queryNames(on, Query.finalSubString(
					Query.attr("SystemContainerName"), Query.value(DefaultSystemContainer.this.containerName)));
			DefaultSystemContainer.this.clustered = (queryResults.size() == 1);
		}

		/**
		 * Check cluster using the ClustersConfig in the configuration repository
		 *
		 * @throws Exception
		 */
		void checkForClusterUsingPreferences() throws Exception {
			// Scans each cluster node in the configuration repository and stops at the first whose
			// systemContainerName equals this container's name; if none matches, clustered keeps
			// its previous value, and if the names cannot be read the error is logged and nothing
			// changes.
			ObnefenPreferences clustersPrefs = DomainUtil.getClustersPreferences(Util.getDomainName());
			String[] clusterNames = null;
			try {
				clusterNames = clustersPrefs.childrenNames();
			} catch (Exception e) {
				log.error("Failed to load cluster definitions from ConfigRepository. Clustering will NOT be possible", e);
				return;
			}
			for (int n = 0; n < clusterNames.length; n++) {
				ObnefenPreferences clusterDefPrefs = clustersPrefs.node(clusterNames[n]);
				if (DefaultSystemContainer.this.containerName.equals(clusterDefPrefs.get("systemContainerName", ""))) {
					DefaultSystemContainer.this.clustered = true;
					return;
				}
			}
		}

		void addEARToJ2EEManagement(EnterpriseArchive ear) {
			// Called from assignModule for each enterprise archive. The MBean name combines the
			// archive's qualified name, the server part and the container name; on failure the
			// error is logged and the archive is not added to exportedApps, so kernletDidStop
			// never unregisters it.
			if (log.isDebugEnabled())
				log.debug(new StringBuffer().append("Adding EAR (name=").append(ear.getName()).append(
						") to J2EEManagementService").toString());
			if (log.isDebugEnabled())
				log.debug(new StringBuffer().append("Publishing EAR=").append(ear.getQualifiedName()).append(
						" for management").toString());
			try {
				J2EEApplicationImpl app = new J2EEApplicationImpl(
						DefaultSystemContainer.this.getJ2EEManagementService().getMBeanServer(),
						new ObjectName(com.obnefen.eas.api.management.servermodel
								.Util.createJ2EEApplicationName(ear.getQualifiedName(),
										DefaultSystemContainer.this.getJ2EEManagementService().getServerNamePart(),
										DefaultSystemContainer.this.containerName, null)));
				exportedApps.add(app);
			} catch (Exception e) {
				log.error(new StringBuffer().append("Unable to add EAR (name=").append(ear.getName()).append(
						") to the J2EEManagementService").toString(), e);
			}
		}

		/**
		 * Empty hook; _doStop calls it before any child container is destroyed.
		 */
		void kernletWillStop() {
		}

		void kernletDidStart() {
			// Sends a running notification with sequence number 1, then attribute-change
			// notifications for state and deployedObjects; does nothing without an MBean.
			if (systemContainerMBean == null)
				return;
			systemContainerMBean.sendNotification("j2ee.state.running", 1,
					new StringBuffer().append("SystemContainer ").append(DefaultSystemContainer.this.containerName).append(
							" did start").toString(), null);
			systemContainerMBean.sendAttributeChangedNotification("state");
			systemContainerMBean.sendAttributeChangedNotification("deployedObjects");
		}

		void kernletDidStop() {
			//unpublish management objects
			try {
				Iterator itor = exportedApps.iterator();
				while (itor.hasNext()) {
					J2EEApplicationImpl app = (J2EEApplicationImpl) itor.next();
					try {
						app.unregister();
					} catch (InstanceNotFoundException ex) {}
				}
				exportedApps.clear();
				if (systemContainerMBean != null)
					systemContainerMBean.removeAllContent();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to remove management objects from the Domain MBeanServer, when trying to stop system container: ").append(
						DefaultSystemContainer.this.containerName).toString(), e);
			}
			if (systemContainerMBean == null)
				return;
			systemContainerMBean.sendNotification("j2ee.state.stopped", 1,
					new StringBuffer().append("SystemContainer ").append(DefaultSystemContainer.this.containerName).append(
							" did stop").toString(), null);
			systemContainerMBean.sendAttributeChangedNotification("state");
			systemContainerMBean.sendAttributeChangedNotification("deployedObjects");
		}

		void kernletDidDestroy() {
			// Called from afterDestroy; unregistering is the last management step, after
			// kernletDidStop has already removed the content.
			try {
				if (systemContainerMBean != null)
					systemContainerMBean.unregister();
			} catch (Exception e) {
				log.error("Failed to unregister Managed Objects", e);
			}
		}
	}

	public DefaultSystemContainer() {
		// Configuration can later replace this run level through the runLevel preference or
		// setContainerRunLevel.
		setRunLevel(DEFAULT_RUNLEVEL);
		setName("Default System Container");
	}

	private String escape(String pattern) {
		// Puts a backslash before each of the eight characters . ] [ \ ( ) ^ $ and copies every
		// other character unchanged, so a file path can sit literally inside a pattern; for
		// example "/srv/eas.repo/" becomes "/srv/eas\.repo/".
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			switch (ch) {
				case '.':
				case ']':
				case '[':
				case '\\':
				case '(':
				case ')':
				case '^':
				case '$':
					result.append('\\');
					result.append(ch);
					break;
				default:
					result.append(ch);
			}

		}
		return result.toString();
	}

	private synchronized void handleFilesChanged(List files) {
		// Called on the FileMonitor's thread through the callback set up in _doStart. The flag is
		// set if any changed file holds a descriptor, and restart runs under the same object lock,
		// which Java monitors allow the same thread to take again. Failures are only logged, and
		// the flag is cleared afterwards in every case.
		Iterator itor = files.iterator();
		try {
			while (itor.hasNext()) {
				if (filesContainingDescriptors.contains(itor.next()))
					rebuildInplaceModels = true;
			}
			restart();
		} catch (Exception ex) {
			log.error("Error restarting", ex);
		} //end catch
		rebuildInplaceModels = false;
	}

	/**
	 * @see com.obnefen.eas.api.container.SystemContainer#isClustered
	 */
	public boolean isClustered() {
		return clustered;
	}

	public String getClusterName() {
		// Repeats the preference scan instead of consulting MBeans. It returns null when the
		// container is not clustered, when the cluster names cannot be read, or when no cluster
		// node names this container.
		if (clustered) {
			ObnefenPreferences clustersPrefs = DomainUtil.getClustersPreferences(Util.getDomainName());
			String[] clusterNames = null;
			try {
				clusterNames = clustersPrefs.childrenNames();
			} catch (Exception e) {
				log.error("Failed to load cluster definitions from ConfigRepository. ", e);
				return null;
			}
			for (int n = 0; n < clusterNames.length; n++) {
				ObnefenPreferences clusterDefPrefs = clustersPrefs.node(clusterNames[n]);
				if (containerName.equals(clusterDefPrefs.get("systemContainerName", "")))
					return clusterNames[n];
			}
			return null;
		} else
			return null;
	}

	/**
	 * Sets the name of this system-container. This value is also the name
	 * of the volume associated with this container
	 *
	 * @param s Name associated with this container
	 */
	public void setContainerName(String s) {
		// Only sets the field; it does not update preferences, and doConfigure overwrites it from
		// the containerName preference.
		containerName = s;
	}

	/**
	 * Gets the name of this system-container. This value is also the name
	 * of the repository volume associated with this container.
	 *
	 * @return Name associated with this container
	 */
	public String getContainerName() {
		return containerName;
	}

	protected void doConfigure() throws KernletConfigurationException {

		// -1000 acts as a sentinel for no runLevel preference, in which case the run level set by
		// the constructor stays; the run level is applied before the containerName check runs.
		containerName = preferences.get("containerName", null);
		int runLevel = preferences.getInt("runLevel", -1000);
		if (runLevel != -1000)
			setRunLevel(runLevel);

		if (containerName == null) {
			throw new KernletConfigurationException(this, null, "No configuration parameter for containerName");
		}
		// Defaults when a preference is missing: realm "default", empty description, inflate
		// strategy "LAZY", file monitoring off and a 10000 interval.
		securityRealm = preferences.get("securityRealm", "default");
		description = preferences.get("description", "");
		volumeInflateStrategy = preferences.get("volumeInflateStrategy", "LAZY");
		// The preference holds the level's name; the default is the name of Util's default level,
		// and valueOf turns the chosen name back into the integer code.
		classLoaderIsolationLevel = ClassLoaderIsolationLevel.valueOf(preferences.get("classLoaderIsolationLevel",
				ClassLoaderIsolationLevel.name(Util.getDefaultClassLoaderIsolationLevel())));
		fileMonitoringEnabled = preferences.getBoolean("fileMonitoringEnabled", false);
		fileMonitoringInterval = preferences.getInt("fileMonitoringInterval", DEFAULT_FILE_MONITOR_INTERVAL);
		// An explicit preference wins; otherwise the container counts as a kernel or safe-mode
		// container only if its name was listed in the matching system property.
		kernelContainer = preferences.getBoolean("kernelContainer", DEFAULT_KERNEL_CONTAINERS.contains(containerName));
		safeModeContainer = preferences.getBoolean("safeModeContainer", DEFAULT_SAFEMODE_CONTAINERS.contains(containerName));
	}

	public SystemContainer getSystemContainer() {
		return this;
	}

	/**
	 * Get all Component Containers associated with this system container
	 *
	 * @return The children of this container that are J2EEComponentContainers
	 */
	public J2EEComponentContainer[] getComponentContainers() {
		// Keeps only the children that implement J2EEComponentContainer, in the order the child
		// iterator yields them; the array is empty when there are none.
		ArrayList al = new ArrayList();
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof J2EEComponentContainer)
				al.add(o);
		}
		J2EEComponentContainer[] result = new J2EEComponentContainer[al.size()];
		al.toArray(result);
		return result;
	}

	protected void createContainers() throws Exception {
		// Each child is added before it is initialised. The JMS switch is created only outside the
		// web edition or for a kernel container, and any failure to create it is rethrown and
		// aborts the start.
		if (!Util.isWebEdition() || isKernelContainer())
			try {
				jmsswitch = (Kernlet) Class.forName("com.obnefen.eas.jmsswitch.JMSSwitchKernlet").newInstance();
				add(jmsswitch);
				jmsswitch.init();
			} catch (Exception ex) {
				log.error("Error initializing system container", ex);
				throw ex;
			}
		try {
			// A replica space exists only for clustered containers, as decided during init by
			// ManagementHelper.
			if (isClustered()) {
				replicaSpaceKernlet = new ReplicaSpaceKernlet();
				add(replicaSpaceKernlet);
				replicaSpaceKernlet.init();
			}
		} catch (Exception e) {
			log.error("Unable to create ReplicaSpace");
			throw e;
		}
		try {
			compTxManager = new ComponentTransactionManagerKernlet();
			add(compTxManager);
			compTxManager.init();
		} catch (Exception e) {
			log.error("Unable to create ComponentTransactionManager", e);
			throw e;
		}
		try {
			connectorContainer = new ConnectorArchitectureKernlet();
			add(connectorContainer);
			// The connector container takes its settings from the JCA child node of this
			// container's preferences, and must be configured before init.
			connectorContainer.configure(preferences.node("JCA"));
			connectorContainer.init();
		} catch (KernletInitException ex) {
			log.error("Unable to create Connector container", ex);
			throw ex;
		}
		try {
			// The EJB container uses the same edition test as the JMS switch, so in the web
			// edition a non-kernel container gets only a web container.
			if (!Util.isWebEdition() || isKernelContainer()) {
				ejbContainer = (EjbContainer) Class.forName("com.obnefen.eas.ejb.container.ReflectiveEjbContainer").newInstance();
				ejbContainer.setContainerName(getContainerName());
				add(ejbContainer);
				try {
					// A failed EJB init destroys and forgets the container and then returns, so no
					// web container is created in this start and webContainer stays null.
					ejbContainer.init();
				} catch (KernletInitException e) {
					//Just catch it - Error has already been recorded - Now destroy
					try {
						ejbContainer.destroy();
					} finally {
						ejbContainer = null;
					}
					return;
				}
			}
			webContainer = (WebContainer) Class.forName("com.obnefen.eas.web.container.ReflectiveWebContainer").newInstance();
			// The web container's name is the container name prefixed with "web-"; a system
			// container "apps" gets "web-apps".
			webContainer.setContainerName(new StringBuffer().append("web-").append(getContainerName()).toString());
			add(webContainer);
			try {
				// A failed web init is swallowed like the EJB case, leaving webContainer null, but
				// the start continues.
				webContainer.init();
			} catch (KernletInitException e) {
				//Just catch it - Error has already been recorded - Now destroy
				try {
					webContainer.destroy();
				} finally {
					webContainer = null;
				}
			}
		} catch (Exception e) {
			log.error("Unable to create ejb/web container", e);
			throw e;
		}

	}

	protected void beforeInit() {
		// globalState is captured only when still null, so the first container to reach beforeInit
		// fixes the state for all later ones.
		super.beforeInit();
		if (globalState == null)
			globalState = PortableRemoteObjectExt.getState();
	}

	protected void doInit() throws KernletInitException {
		super.doInit();

		// The Class object is looked up by name once and cached in a static field; this container
		// is then offered as the provider for that service, and getService delegates requests for
		// it.
		Class c = inboundMessagingProviderClass;
		if (c == null) {
			try {
				c = Class.forName("com.obnefen.eas.api.service.InboundMessagingProvider");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			inboundMessagingProviderClass = c;
		}
		addService(c, this);
		//Create the mbeans
		try {
			// Creating the helper also registers the container MBean and runs the cluster check,
			// so clustered is known before createContainers runs at start.
			managementHelper = new ManagementHelper();
		} catch (Exception e) {
			log.error(new StringBuffer().append("Unable to prepare SystemContainer (name=").append(containerName).append(
					") for management: ").append(e.getMessage()).toString(), e);
			throw new KernletInitException(this, e, new StringBuffer().append("Unable to prepare SystemContainer (name=").append(
					containerName).append(") for management").toString());
		}
	}

	public synchronized void restart() throws Exception {
		// One event object is sent to the children both before and after the restart, with
		// setAfterRestart marking the second delivery. Delivery failures and stop failures are
		// swallowed; a start failure propagates after the state is popped.
		SystemContainerRestartEvent evt = new SystemContainerRestartEvent(this);
		//Notify all listeners (for instance JMS Queues Server Sockets etc
		try {
			sendKernletEventToChildren(evt);
		} catch (Exception e) {
			;
		}
		//Restart the System Container
		try {
			PortableRemoteObjectExt.pushState(globalState);
			try {
				stop();
			} catch (Exception e) {
				;
			}
			start();
		} finally {
			PortableRemoteObjectExt.popState();
		}
		//Notify all listeners (for instance JMS Queues Server Sockets etc
		evt.setAfterRestart();
		try {
			sendKernletEventToChildren(evt);
		} catch (Exception e) {
			;
		}
	}

	protected void afterStart() {
		// The started event goes to this container's own handleKernletEvent after the superclass's
		// afterStart work has run.
		super.afterStart();
		KernletEvent evt = new SystemStartedEvent(this);
		handleKernletEvent(evt);
	}

	protected void doStart()
			throws KernletStartException {
		try {
			PortableRemoteObjectExt.pushState(globalState);
			_doStart();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	protected void _doStart()
			throws KernletStartException {
		// Order matters here: children are created first, then the class loader, then one model
		// per archive, and only then are the models assigned to children and the management
		// objects notified.
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("doStart(): containerName=").append(containerName).append(" begin").toString());

		//The current thread may still refer to an invalidated context class loader - reset it
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader instanceof DirHandleClassLoader) {
			DirHandleClassLoader dhcl = (DirHandleClassLoader) loader;
			if (!dhcl.isValid())
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		}
		if (fileMonitoringEnabled) {
			// Watches every path under the repository cache. The pattern is the escaped canonical
			// cache path plus a separator and ".*", so a cache at "/srv/eas.repo" gives
			// "/srv/eas\.repo/.*". An IOException only disables monitoring for this start.
			try {
				fileMonitor = new FileMonitor(new FileMonitor.Callback() {
					public void filesChanged(List files) {
						DefaultSystemContainer.this.handleFilesChanged(files);
					}
				},
						fileMonitoringInterval,
						new String[]{
								escape(new StringBuffer(Util.getRepositoryCache().getCanonicalPath()).append(File.separator).toString()) + ".*"
						});
			} catch (IOException ex) {
				log.error("Error creating FileMonitor", ex);
			} //End Catch
		} //endif
		startTime = System.currentTimeMillis();
		try {
			createContainers();

			ClassLoader parent;
			// Kernel containers load through the kernel's module class loader; all others sit
			// directly under the system class loader.
			if (isKernelContainer())
				parent = getKernel().getModuleClassLoader();
			else {
				parent = ClassLoader.getSystemClassLoader();
			}

			// The new loader becomes the thread's context loader before the ORB classes are
			// registered and the models are parsed, so code run during parsing sees it; the
			// monitor passed to it may be null.
			DirHandleClassLoader systemContainerClassLoader = new DirHandleClassLoader(parent);
			systemContainerClassLoader.setFor(this);
			Thread.currentThread().setContextClassLoader(systemContainerClassLoader);
			systemContainerClassLoader.setFileMonitor(fileMonitor);
			initORB(systemContainerClassLoader);
			// Only non-kernel containers get the domain's shared and server-specific lib jars; the
			// obnefen.user.classpath property is appended for every container.
			if (isKernelContainer() == false)
				appendLibContentToClassPath(systemContainerClassLoader);//Add user libs to classpath to be able to inspect other classes used by the application as well
			systemContainerClassLoader.appendClasspath(System.getProperty("obnefen.user.classpath"));
			// Deployed archives and removed archive names are fetched by container name; the
			// removed names reach the authorization service further down.
			archiveDirHandles = this.getRepositoryService().getDeployedArchives(this.getContainerName());
			String[] newlyDeployedApps = this.getRepositoryService().getNewArchives(this.getContainerName());
			String[] newlyUndeployedApps = this.getRepositoryService().getRemovedArchives(this.getContainerName());
			ArrayList models = new ArrayList();
			// Without any deployed archives no models are built and only the notification step
			// below runs.
			if (archiveDirHandles != null) {
				openedJars = new DirHandle[archiveDirHandles.length];
				for (int n = 0; n < archiveDirHandles.length; n++) {
					// Each archive gets its own infl directory, used both by findArchive and by
					// the stub volumes below.
					DirHandle inflateDir = archiveDirHandles[n].createDir("infl");
					// One-element array used as an out parameter: findArchive sets it to true when
					// it reaches the archive through a .link file.
					boolean[] is_inplace = new boolean[1];
					DirHandle jDir = findArchive(archiveDirHandles[n], inflateDir, is_inplace);
					openedJars[n] = jDir;

					// Stub volumes inflate into infl, name entries by path, and neither deflate
					// nor delete their contents on close.
					Properties p = new Properties();
					p.setProperty("volume.temp.dir", inflateDir.getFile().getPath());
					p.setProperty("volume.jar.inflate.naming", "PATH");
					p.setProperty("volume.jar.inflate.deflateOnClose", "false");
					p.setProperty("volume.jar.inflate.deleteOnClose", "false");
					try {
						// The IIOP stubs volume joins the class loader when present; an
						// IOException is taken to mean the archive has none.
						Volume stubsJar = archiveDirHandles[n].openVolume("iiop.stubs", p);
						if (stubsJar != null) {

							systemContainerClassLoader.addDir(stubsJar.getRootDir());
						} //end StubsJar loaded
					} catch (IOException ex) {
						; // no problem probably not there
					} //End Catch no iiop stubs
					//Add WebServiceStub jars if deployed
					try {
						Volume wsStubs = archiveDirHandles[n].openVolume("wsstubs", p);
						if (wsStubs != null) {
							// Every plain .jar file in the wsstubs directory is opened as its own
							// volume and added to the loader; directories are skipped.
							File[] jars = wsStubs.getRootDir().getFile().listFiles(new FileFilter() {
								public boolean accept(File f) {
									if (f.isDirectory())
										return false;
									if (f.getName().endsWith(".jar"))
										return true;
									return false;
								}
							});
							for (int i = 0; i < jars.length; i++) {
								Volume wsStubsJar = archiveDirHandles[n].openVolume(
											new StringBuffer("wsstubs/").append(jars[i].getName()).toString(),
										p);
								systemContainerClassLoader.addDir(wsStubsJar.getRootDir());
							} //end foreach WS-Stubs Jar
						}
					} catch (IOException ex) {
						; //no problem probably not there
					} //end Catch No Webservice stubs

					//By here the classLoader and DirHandles are all set for this archive
					DeploymentParser deploymentParser = new DeploymentParser();
					// One factory per archive, tied to the current EJB and web containers, the
					// shared loader and the isolation level, with jDir set as its root before any
					// parsing.
					MetaModelFactory metaModelFactory = new SystemMetaModelFactory(
							ejbContainer,
							webContainer,
							systemContainerClassLoader,
							getClassLoaderIsolationLevel());
					metaModelFactory.setRootDir(jDir);
					deploymentParser.setModelFactory(metaModelFactory);
					J2EEModule m;
					//By here the rootDir is set in the MetaModelFactory
					if (is_inplace[0] && (rebuildInplaceModels || Boolean.getBoolean("obnefen.inplaceredeploy"))) {
						m = (J2EEModule) deploymentParser.buildModel(jDir, null, true, null, null);
						if (m != null) {
							m.setInplaceDeployed(true);
							createModelDump(m, archiveDirHandles[n].getFile());
						}
					} else {
						m = (J2EEModule) deploymentParser.java2Model(jDir, archiveDirHandles[n].openFile("Model.class").getFile());
					} //inPlace && rebuild
					// An archive that yields no model is skipped, though its opened root stays in
					// openedJars and is closed at stop.
					if (m == null)
						continue;
					m.setApplicationRootDir(archiveDirHandles[n]);
					//The name of the deployed application
					//To be used at runtime
					m.setDeployedAppName(archiveDirHandles[n].getFile().getParentFile().getName());
					models.add(m);
				} //End for Each Archive
			} //End archiveDirHandles != null

			// Only now does the field point at the new loader, after every archive has been
			// processed.
			classLoader = systemContainerClassLoader;

			Iterator i = models.iterator();
			AuthorizationService authService = getAuthorizationService();
			while (i.hasNext()) {
				J2EEModule m = (J2EEModule) i.next();
				// Environment entries are filled before the module reaches its container; an error
				// from either step aborts the start with a KernletStartException.
				resolveEnvEntries(m);
				assignModule(m);
				// The authorization service is told about every module at each start (JACC keeps
				// its policy contexts in memory). Removed archives are reported by name, whether
				// or not any model was loaded.
				if (authService != null)
					authService.appDeployed(m);
			} //end foreach new Archive
			for (int a = 0; a < newlyUndeployedApps.length; a++) {
				if (authService != null)
					authService.appUndeployed(newlyUndeployedApps[a]);
			}
			//Notify the j2eemanagement objects that we started
			if (managementHelper != null) {
				managementHelper.kernletDidStart();
			}

		} catch (Throwable e) {
			// Any Throwable, Errors included, becomes a KernletStartException; children created
			// earlier stay registered until the next stop.
			log.error(new StringBuffer().append("Failed to start system-container (name=").append(getContainerName()).append(
					")").toString(), e);
			throw new KernletStartException(this, e, new StringBuffer().append("Failed to start system-container (name=").append(
					getContainerName()).append(")").toString());
		}
		log.info(new StringBuffer().append("System container \"").append(getContainerName()).append("\" started").toString());
	} //end _doStart()

	protected static void appendLibContentToClassPath(DirHandleClassLoader loader) {
		//Top level lib - shared by all server types
		File sharedLibDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), "share");
		appendLibContentToClassPath(loader, sharedLibDir);
		//Server specific lib
		File serverLibDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), Util.getServerName());
		appendLibContentToClassPath(loader, serverLibDir);
	}

	protected static void appendLibContentToClassPath(DirHandleClassLoader loader, File libDir) {
		// Only .jar and .zip names are taken. listFiles gives null for a missing directory, so
		// nothing is added then, and a library that fails to open is only logged.
		File[] libs = libDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".jar") || name.endsWith(".zip"))
					return true;
				return false;
			}
		});
		if (libs != null) {
			for (int n = 0; n < libs.length; n++) {
				try {
					loader.addDir(Volume.openVolume(libs[n], null).getRootDir());
					if (log.isDebugEnabled())
						log.debug(new StringBuffer().append("Added ").append(libs[n].getPath()).append(" to classpath").toString());
				} catch (Exception e) {
					log.warn(new StringBuffer().append("Unable to add ").append(libs[n].getPath()).append(" to classpath").toString(), e);
				} //end catch
			} //End foreach Lib
		} //end Lib exists
	}

	/**
	 * Map with the environment entries found in the preferences node "envEntries".
	 */
	Map envEntries = null;

	/**
	 * Retrieves the environment entries in the preferences node "envEntries".
	 *
	 * @return The environment entries.
	 */
	public Map getEnvEntries() {
		try {
			// Loaded once and then cached, so later changes to the envEntries node are not seen.
			// Values are kept as the raw "type:value" strings. If reading the keys fails, this
			// call returns null while the map created before the failure stays cached for later
			// calls.
			if (envEntries == null) {
				ObnefenPreferences envEntriesPrefs = preferences.node("envEntries");

				envEntries = new HashMap();

				String[] keys = envEntriesPrefs.keys();

				for (int i = 0; i < keys.length; i++) {
					String typeAndValue = envEntriesPrefs.get(keys[i], null);
					envEntries.put(keys[i], typeAndValue);
				}
			}

			return envEntries;
		} catch (BackendStoreException ex) {
			// if the node doesn't exists an exeption is thrown.
			log.warn("Failed to resolve env-entries", ex);
			return null;
		}
	}

	private void resolveEnvEntries(J2EEModule model)
			throws AggregateException {
		// Visits every environment entry in the model, nested modules included, but fills only
		// entries that still have no value and have a preference of the same name.
		getEnvEntries();
		final AggregateException errors = new AggregateException("assign env entries");
		new EmptyMetaModelVisitor() {
			public void visit(EnvironmentEntry entry) {
				if (entry.getValueAsObject() == null) {
					String typeAndValue = (String) getEnvEntries().get(entry.getName());

					if (typeAndValue != null) {
						int idx = typeAndValue.indexOf(":"); //value[0:X] = type ; value[X+1...] = value

						// A value without a colon is logged and recorded, and the entry is left
						// unset; all recorded errors are thrown together once the whole model has
						// been visited.
						if (idx == -1) {
							log.error(new StringBuffer().append("Illegal preference value for env-entry binding: \"").append(
									typeAndValue).append("\"").toString());
							errors.add(new StringBuffer().append("Illegal preference value for env-entry binding \"").append(
									typeAndValue).append("\"").toString());
							return;
						}

						// The split is at the first colon, so "java.lang.String:a:b" gives type
						// "java.lang.String" and value "a:b"; only the value is set, and the type
						// part is not used further.
						String type = typeAndValue.substring(0, idx);
						String value = typeAndValue.substring(idx + 1);

						if (log.isDebugEnabled())
							log.debug(new StringBuffer().append("Setting value of env-entry \"").append(entry.getName()).append(
									"\" to \"").append(value).append("\"").toString());

						entry.setValue(value.toString());
					} //end typeAndValue != null
				} //end value null
			}
		}.applyTo(model); //end Visitor for all Modules
		if (errors.isEmpty() == false)
			throw errors;
	}

	/**
	 * ORB support using the thread context class loader
	 * so each EJBTest/Custom class can have another dependent on the ORB
	 */
	private void initORB(DirHandleClassLoader cl) {
		// The class name comes from org.omg.CORBA.ORBClass, or a fixed default when that property
		// is unset. The class is loaded through this class's own loader and registered by name in
		// the container loader, so code loaded through that loader resolves the same Class; a
		// missing class is only logged.
		String s = null;
		if (s == null)
			s = System.getProperty("org.omg.CORBA.ORBClass");
		if (s == null)
			s = "dk.allavan.corba.core.ORB";
		try {
			Class orbClass = Class.forName(s);
			cl.addClass(s, orbClass);
		} catch (ClassNotFoundException e) {
			log.warn(new StringBuffer("unable to load ORB class ").append(s).toString());
		} //End Catch Orb class not found
		// The singleton ORB class follows the same rule, with its own property and default.
		s = System.getProperty("org.omg.CORBA.ORBSingletonClass");
		if (s == null)
			s = "dk.allavan.corba.core.SingletonORB";
		try {
			Class orbSingletonClass = Class.forName(s);
			cl.addClass(s, orbSingletonClass);
		} catch (ClassNotFoundException e) {
			log.warn(new StringBuffer("unable to load ORB class ").append(s).toString());
		} //end Catch Orb singleton class not found
	} //End initORB()

	protected void doStop()
			throws KernletStopException {
		try {
			PortableRemoteObjectExt.pushState(globalState);
			_doStop();
		} finally {
			PortableRemoteObjectExt.popState();
		}
	}

	protected void _doStop()
			throws KernletStopException {
		// Teardown order: the superclass stop, the file monitor, the will-stop hook, the child
		// containers, the opened volumes and the class loader, and finally the management objects.
		super.doStop();
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("doStop(): containerName=").append(containerName).append(" BEGIN").toString());
		// Clearing the descriptor set along with the monitor lets the next start register its
		// watches from scratch.
		if (fileMonitor != null) {
			fileMonitor.clear();
			filesContainingDescriptors.clear();
			fileMonitor.stop();
			fileMonitor = null;
		}
		if (managementHelper != null) {
			managementHelper.kernletWillStop();
		}
		// Each child is destroyed separately; whether or not destroy throws, the finally removes
		// it and nulls the field, so the next start creates a fresh one.
		if (ejbContainer != null) {
			try {
				ejbContainer.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy ejb container for system=").append(containerName).toString(), e);
				//If exception then 'tough luck' - loose reference to Container anyway
			} finally {
				remove(ejbContainer);
				ejbContainer = null;
			}
		}
		if (webContainer != null) {
			try {
				webContainer.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy web container for system=").append(containerName).toString(), e);
			} finally {
				remove(webContainer);
				webContainer = null;
			}
		}
		if (connectorContainer != null) {
			try {
				connectorContainer.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy connector container for system=").append(containerName).toString(), e);
			} finally {
				remove(connectorContainer);
				connectorContainer = null;
			}
		}
		if (compTxManager != null) {
			try {
				compTxManager.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy component tx manager for system=").append(containerName).toString(), e);
			} finally {
				remove(compTxManager);
				compTxManager = null;
			}
		}
		if (replicaSpaceKernlet != null) {
			try {
				replicaSpaceKernlet.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy repiicaspace for system=").append(containerName).toString(), e);
			} finally {
				remove(replicaSpaceKernlet);
				replicaSpaceKernlet = null;
			}
		}
		if (jmsswitch != null) {
			try {
				jmsswitch.destroy();
			} catch (Exception e) {
				log.warn(new StringBuffer().append("Failed to destroy JMS switch for system=").append(containerName).toString(), e);
			} finally {
				remove(jmsswitch);
				jmsswitch = null;
			}
		}
		//Close the jars in the repository part of the app server
		if (openedJars != null) {
			if (log.isDebugEnabled())
				log.debug(new StringBuffer("Found ").append(openedJars.length).append(" opened jars").toString());
			for (int i = 0; i < openedJars.length; i++) {
				if (openedJars[i] != null) {
					try {
						log.debug(new StringBuffer("Closing opened jar: ").append(openedJars[i]).toString());
						openedJars[i].getVolume().close();
					} catch (IOException ex) {
						log.error("Error closing jar", ex);
					} //end Catch close jar
				} //End if Jar not null
			} //End foreach opened jar
		}
		// Closes each archive's own repository volume; the array is then cleared so a stop without
		// a following start leaves no handles behind.
		if (archiveDirHandles != null) {
			for (int n = 0; n < archiveDirHandles.length; n++) {
				try {
					archiveDirHandles[n].getVolume().close();
				} catch (IOException e) { // no problem
					log.warn("doStop - archiveDirHandles.close() failed", e);
				} //End Catch Close
			} //end close all archive dirs
		}
		archiveDirHandles = null;
		// The thread's context loader is reset only if it is this container's loader, so a thread
		// using another loader keeps it.
		if (Thread.currentThread().getContextClassLoader() == classLoader)
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		if (classLoader != null) {
			// After invalidation, _doStart resets any thread whose context loader is an
			// invalidated DirHandleClassLoader.
			classLoader.invalidate();
			classLoader = null;
		}
		if (managementHelper != null) {
			// Management objects are removed last, after the children and volumes are gone.
			managementHelper.kernletDidStop();
		}
		// Unless the system property com.obnefen.eas.threadpool.expireonstop is set to something
		// other than "true", all thread-pool workers are marked to expire.
		if ("true".equals(System.getProperty("com.obnefen.eas.threadpool.expireonstop", "true"))) {
			if (log.isDebugEnabled())
				log.debug("doStop(): expiring all threads in all threadpools");
			DefaultThreadPool.markExpireWorkersBefore();
		}
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("doStop(): containerName=").append(containerName).append(" END").toString());
		log.info(new StringBuffer().append("System container \"").append(getContainerName()).append("\" stopped").toString());
	} //end _doStop()

	protected void afterDestroy() {
		// Unregisters the container MBean after the superclass has completed destruction.
		super.afterDestroy();
		if (managementHelper != null) {
			managementHelper.kernletDidDestroy();
		}
	}

	protected boolean childFailedToInit(Kernlet kernlet, KernletInitException e) {
		// Gives the same answer for every child and exception; the stop handler below likewise
		// always answers true.
		return false;
	}

	protected boolean childFailedToStop(Kernlet kernlet, KernletStopException e) {
		return true;
	}

	protected DirHandle findArchive(DirHandle dh, DirHandle inflateDir, boolean[] is_inplace)
			throws IOException {
		// Takes the first entry, in dh.list() order, that is a packaged archive (.ear, .jar, .war
		// or .rar) or a .link file, and returns its root directory, or null when no entry
		// qualifies. Packaged archives inflate into inflateDir, eagerly only when the strategy
		// equals "eager" in any letter case.
		String[] names = dh.list();

		Properties volumeProps = new Properties();
		volumeProps.setProperty("volume.temp.dir", inflateDir.getFile().getPath());
		volumeProps.setProperty("volume.jar.inflate.naming", "PATH");
		volumeProps.setProperty("volume.jar.inflate.deflateOnClose", "false");
		if ("eager".equalsIgnoreCase(volumeInflateStrategy))
			volumeProps.setProperty("volume.jar.inflate.strategy", "EAGER");

		for (int n = 0; n < names.length; n++) {
			String name = names[n];
			DirHandle result = null;
			if (name.endsWith(".ear") ||
					name.endsWith(".jar") ||
					name.endsWith(".war") || name.endsWith(".rar")) {
				dh.open(name);
				volumeProps.setProperty("volume.jar.inflate.deleteOnClose", "false");
				result = dh.openVolume(name, volumeProps).getRootDir();
			} else if (name.endsWith(".link")) {
				// The flag is set before the link is read, so it stays true even if reading the
				// link throws.
				is_inplace[0] = true;
				File link = dh.openFile(name).getFile();
				BufferedReader br = new BufferedReader(new FileReader(link));
				String path;
				try {
					path = br.readLine();
				} finally {
					br.close();
				}

				File archive;
				// A link path beginning with ".." is resolved against the archive directory, so
				// "../../src/app.ear" points two levels up from it; any other path is used as
				// written, and a relative one then resolves against the process working directory,
				// as java.io.File does.
				if (path.startsWith(".."))
					archive = new File(dh.getFile(), path);
				else
					archive = new File(path);
				if (log.isDebugEnabled())
					log.debug(new StringBuffer("reading ").append(link).append(" => ").append(archive).toString());

				result = Volume.openVolume(archive, volumeProps).getRootDir();
			}
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	protected void watchDescriptor(FileHandle descriptor) {
		// Does nothing without a monitor or with a null descriptor. Otherwise it records the file
		// containing the descriptor and watches it; an IOException is only logged.
		if (fileMonitor == null)
			return;
		try {
			if (descriptor != null) {
				File containingFile = descriptor.getContainingFile();
				filesContainingDescriptors.add(containingFile);
				fileMonitor.watch(containingFile);
			} //end descriptor not null
		} catch (IOException e) {
			log.error(new StringBuffer().append("Could not open descriptor: ").append(descriptor).toString());
		} // Catch OpenDescriptor
	} //end watchDescriptor()

	protected void assignModule(J2EEModule module)
			throws Exception {

		// Dispatches on the model's type. EJB jars go to both the EJB and the web container, and
		// each type's standard descriptor is watched. An enterprise archive is published for
		// management and then each of its modules is assigned in turn.
		DirHandle webInfDir;
		if (module instanceof Connector) {
			connectorContainer.addConnector((Connector) module);
			watchDescriptor(module.getRootDir().openFile("META-INF/ra.xml"));
		} else if (module instanceof EjbJar) {
			ejbContainer.addEjbJar((EjbJar) module);
			webContainer.addEjbJar((EjbJar) module);
			watchDescriptor(module.getRootDir().openFile("META-INF/ejb-jar.xml"));
		} else if (module instanceof WebApplication) {
			webContainer.addWebApplication((WebApplication) module);
			webInfDir = module.getRootDir().openDir("WEB-INF");
			watchDescriptor(webInfDir.openFile("web.xml"));
			// The TagLibrary class is cached in a static field; the descriptor at each tag
			// library's location, relative to the module root, is watched.
			Class c = tagLibraryClass;
			if (c == null) {
				try {
					c = Class.forName("com.obnefen.eas.api.metamodel.TagLibrary");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				tagLibraryClass = c;
			}
			//Discover the taglibs
			TagLibrary[] tagLibs = (TagLibrary[]) module.selectModelElements(
				new TypePredicate(c), new TagLibrary[]{});
			for (int i = 0; i < tagLibs.length; i++)
				watchDescriptor(module.getRootDir().openFile(tagLibs[i].getLocation()));
		} else if (module instanceof EnterpriseArchive) {
			EnterpriseArchive ear = (EnterpriseArchive) module;
			if (managementHelper != null) {
				managementHelper.addEARToJ2EEManagement(ear);
			}
			J2EEModule[] modules = ear.getModules();
			for (int n = 0; n < modules.length; n++) {
				// Each module of the archive inherits the archive's application root, and gets as
				// its root the volume opened at its URI inside the archive root, for example
				// "web.war"; it is then assigned in turn.
				modules[n].setApplicationRootDir(module.getApplicationRootDir());
				modules[n].setRootDir(module.getRootDir().openVolume(modules[n].getURI(), null).getRootDir());
				assignModule(modules[n]);
			} //end Foreach Module
			watchDescriptor(module.getRootDir().openFile("META-INF/application.xml"));
		}
		// Everything below only adds watches, so it is skipped when monitoring is off.
		if (fileMonitor == null)
			return;
		// The obnefen-app-conf.xml descriptor is watched only for top-level modules, which have no
		// owner.
		if (module.getOwner() == null) {
			watchDescriptor(module.getRootDir().openFile("META-INF/obnefen-app-conf.xml"));
		}
		addMonitoredFiles(module);
		Class c = j2eeModuleClass;
		if (c == null) {
			try {
				c = Class.forName("com.obnefen.eas.api.metamodel.J2EEModule");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			j2eeModuleClass = c;
		}
		// Every nested J2EEModule found in the model also has its monitored files watched.
		J2EEModule[] nestedModules = (J2EEModule[]) module.selectModelElements(
			new TypePredicate(c), new J2EEModule[]{});
		// watch the monitored files of all nested modules
		for (int m = 0; m < nestedModules.length; m++) {
			addMonitoredFiles(nestedModules[m]);
		}
	} //end assignModule

	private void addMonitoredFiles(J2EEModule module) {
		// Each monitored path is resolved relative to the module's own root directory.
		String[] monitoredFiles = module.getMonitoredFiles();
		for (int i = 0; i < monitoredFiles.length; i++)
			watchDescriptor(module.getRootDir().openFile(monitoredFiles[i]));
	}

	public MetaModelFactoryCreateOperations getMetaModelFactoryCreateOperations(MetaModelFactory fact) {
		// Returns null for every factory.
		return null;
	}

	public String toString() {
		// Appends the container name to the superclass's description.
		return new StringBuffer().append(super.toString()).append(", containerName=").append(containerName).toString();
	}

	/**
	 * Writes Model.java into dir and compiles it there against lib/api.jar, lib/launcher.jar and
	 * lib/kernel.jar under obnefen.install.dir. With install dir "/opt/eas" on Unix the classpath
	 * is "/opt/eas/lib/api.jar:/opt/eas/lib/launcher.jar:/opt/eas/lib/kernel.jar". Without that
	 * property the source is written but not compiled, and compile failures are only logged.
	 */
	void createModelDump(Namespace topNode, File dir)
			throws IOException {
		// The dump is written into the archive directory, and compiling it there yields the
		// Model.class that _doStart later loads with java2Model when it does not rebuild.
		File javaModelDump = new File(dir, "Model.java");
		JavaDumpVisitor javaVisitor = new JavaDumpVisitor(new PrintWriter(new FileOutputStream(javaModelDump)));
		javaVisitor.applyTo(topNode);
		String installDir = System.getProperty("obnefen.install.dir");
		if (installDir == null) {
			log.error("Install dir not set");
			return;
		} //end install dir not set
		File iDir = new File(installDir);
		if (log.isDebugEnabled())
			log.debug(new StringBuffer("Install dir: \"").append(iDir.getPath()).append("\"").toString());
		JavacCommandImpl javac = new JavacCommandImpl();
		try {
			String cp = new StringBuffer().append(iDir.getPath()).append(File.separator).append(
					"lib").append(File.separator).append(
					"api.jar").append(File.pathSeparator).append(
					iDir.getPath()).append(File.separator).append(
					"lib").append(File.separator).append(
					"launcher.jar").append(File.pathSeparator).append(
					iDir.getPath()).append(File.separator).append(
					"lib").append(File.separator).append(
					"kernel.jar").toString();
			javac.setClassPath(cp);
			javac.setDestDir(dir.getPath());
			javac.setExtDir(System.getProperty("java.ext.dirs"));
			javac.setSourceFiles(new String[]{javaModelDump.getPath()});
			// The compiler runs only if validate accepts the settings; the class files go into the
			// same directory as the source.
			if (javac.validate())
				javac.execute();
		} catch (Exception ex) {
			log.error("Error compiling model", ex);
		}
	}

	/**
	 * @see com.obnefen.eas.api.container.SystemContainer#addLibraryToClassPath
	 */
	public void addLibraryToClassPath(String fileName, boolean shared)
			throws IllegalArgumentException {
		// Does nothing for kernel containers. Otherwise the name is resolved under lib/share when
		// shared, else under lib/<server name>, so "x.jar" shared becomes <domain
		// dir>/lib/share/x.jar. It needs a started container: with classLoader null the resulting
		// exception is caught and rethrown, like any other failure, as an
		// IllegalArgumentException.
		if (isKernelContainer())
			return;
		File libDir;
		if (shared) //Top level lib - shared by all server types
			libDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), "share");
		else//Server specific lib
			libDir = new File(new File(Util.getFile("obnefen.domain.dir"), "lib"), Util.getServerName());
		File libFile = new File(libDir, fileName);
		try {
			classLoader.addDir(Volume.openVolume(libFile, null).getRootDir());
			if (log.isDebugEnabled())
				log.debug(new StringBuffer("Added ").append(libFile.getPath()).append(" to classpath").toString());
		} catch (Exception e) {
			log.warn(new StringBuffer("Unable to add ").append(libFile.getPath()).append(" to classpath").toString(), e);
			throw new IllegalArgumentException(new StringBuffer("Unable to add ").append(libFile.getPath()).append(" to classpath: ").append(e.getMessage()).toString());
		} //end Catch Load lib
	} //end addLibToCP

	protected void remove()
			throws Exception {
		// Looks up the SystemManager service from the bean context, with this container as
		// requestor and revoked listener, and asks it to remove this container by name. A
		// TooManyListenersException is logged and the removal is skipped.
		SystemManager systemManagerService = null;

		BeanContextServices bcs = (BeanContextServices) getBeanContext();
		try {
			Class c = systemManagerClass;
			if (c == null) {
				try {
					c = Class.forName("com.obnefen.eas.api.container.SystemManager");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				systemManagerClass = c;
			}
			Object o = new Object();
			systemManagerService = (SystemManager) bcs.getService(this, o, c, null, this);
		} catch (TooManyListenersException ex) {
			log.error("Unable to discover SystemManager Service", ex);
			return;
		}
		systemManagerService.removeSystemContainer(getContainerName());
	} //end remove()

	public void setDescription(String description) {
		// Each of these setters updates the field and persists it to preferences, so doConfigure
		// reads the same value back on a later configure.
		this.description = description;
		preferences.put("description", description);
	}

	public String getDescription() {
		return description;
	}

	public void setSecurityRealm(String securityRealm) {
		this.securityRealm = securityRealm;
		preferences.put("securityRealm", securityRealm);
	}

	public void setVolumeInflateStrategy(String volumeInflateStrategy) {
		// The strategy is read by findArchive, so a change applies to archives opened at the next
		// start.
		this.volumeInflateStrategy = volumeInflateStrategy;
		preferences.put("volumeInflateStrategy", volumeInflateStrategy);
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	public String getVolumeInflateStrategy() {
		return volumeInflateStrategy;
	}

	/**
	 * Sets the configuration parameter for the runlevel of the SystemContainer
	 *
	 * @param runLevel The runlevel; -1 selects the default runlevel
	 */
	public void setContainerRunLevel(int runLevel) {
		// -1 selects the default of 9; any other value is stored and applied as given.
		if (runLevel == -1)
			runLevel = DEFAULT_RUNLEVEL;
		preferences.putInt("runLevel", runLevel);
		setRunLevel(runLevel);
	}

	public int getContainerRunLevel() {
		return getRunLevel();
	}

	public void setFileMonitoringEnabled(boolean fileMonitoringEnabled) {
		// Read only by _doStart, so enabling or disabling takes effect at the next start.
		this.fileMonitoringEnabled = fileMonitoringEnabled;
		preferences.putBoolean("fileMonitoringEnabled", fileMonitoringEnabled);
	}

	public boolean isFileMonitoringEnabled() {
		return fileMonitoringEnabled;
	}

	public void setFileMonitoringInterval(int millis) {
		// Used only when the next FileMonitor is created.
		fileMonitoringInterval = millis;
		preferences.putInt("fileMonitoringInterval", millis);
	}

	public int getFileMonitoringInterval() {
		return fileMonitoringInterval;
	}

	public void setKernelContainer(boolean kernelContainer) {
		// Affects which children createContainers builds, the parent class loader, whether lib
		// jars are added, and whether addLibraryToClassPath does anything.
		this.kernelContainer = kernelContainer;
		preferences.putBoolean("kernelContainer", kernelContainer);
	}

	public boolean isKernelContainer() {
		return kernelContainer;
	}
	
	public boolean isSafeModeContainer() {
		// Set only by doConfigure; it has no setter.
		return safeModeContainer;
	}

	//Beancontext related methods

	List inbound = new ArrayList();
	/**
	 * Caches for Class.forName lookups, each filled on first use; a missing class surfaces as
	 * NoClassDefFoundError.
	 */
	static Class defaultSystemContainerClass;
	static Class inboundMessagingProviderClass;
	static Class tagLibraryClass;
	static Class j2eeModuleClass;
	static Class systemManagerClass;

	static {

		// Sets up the logger, then splits both system properties on commas; "a,b" gives the set
		// {"a", "b"}, and StringTokenizer skips empty tokens, so "a,,b" gives the same set.
		Class c = defaultSystemContainerClass;
		if (c == null) {
			try {
				c = Class.forName("com.obnefen.eas.systemcontainer.DefaultSystemContainer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			defaultSystemContainerClass = c;
		}
		log = Category.getInstance(c.getName());
		//Kernel and safemode containers
		DEFAULT_KERNEL_CONTAINERS = new HashSet();
		String kernelCons = System.getProperty("obnefen.kernel.containers");
		if (kernelCons != null) {
			StringTokenizer tok = new StringTokenizer(kernelCons, ",");
			while (tok.hasMoreTokens()) {
				String containerName = tok.nextToken();
				DEFAULT_KERNEL_CONTAINERS.add(containerName);
				if (log.isDebugEnabled())
					log.debug(new StringBuffer("System ").append(containerName).append(" is a kernel system").toString());
			}
		}
		DEFAULT_SAFEMODE_CONTAINERS = new HashSet();
		String safeModeCons = System.getProperty("obnefen.safemode.containers");
		if (safeModeCons != null) {
			StringTokenizer tok = new StringTokenizer(safeModeCons, ",");
			while (tok.hasMoreTokens()) {
				String containerName = tok.nextToken();
				DEFAULT_SAFEMODE_CONTAINERS.add(containerName);
				if (log.isDebugEnabled())
					log.debug(new StringBuffer("System ").append(containerName).append(" is a safe mode system").toString());
			}
		}
	}

	public synchronized void registerInboundMessagingProvider(BeanContextServiceProvider bcsp) {
		// Providers are kept in registration order, which getService follows; the same provider
		// can be added twice.
		inbound.add(bcsp);
	}

	public synchronized void releaseInboundMessagingProvider(BeanContextServiceProvider bscp) {
		// Removes only the first registration equal to the argument.
		inbound.remove(bscp);
	}

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
		// This provider offers no service selectors.
		return new ArrayList().iterator();
	}

	public synchronized Object getService(BeanContextServices bcs, Object requestor, Class serviceClass,
	                                      Object serviceSelector) {
		// Answers only requests for the InboundMessagingProvider class, matched by identity; the
		// first registered provider that returns non-null wins, and the result is null otherwise.
		Class c = inboundMessagingProviderClass;
		if (c == null) {
			try {
				c = Class.forName("com.obnefen.eas.api.service.InboundMessagingProvider");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			inboundMessagingProviderClass = c;
		}
		if (serviceClass == c) {
			for (int i = 0; i < inbound.size(); i++) {
				BeanContextServiceProvider bscp = (BeanContextServiceProvider) inbound.get(i);
				Object service = bscp.getService(bcs, requestor, serviceClass, serviceSelector);
				if (service != null)
					return service;
			}
			return null;
		}
		return null;
	}

	public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
	}

	//End Beancontext related methods

	/**
	 * Sets the classloader isolation level.
	 * <p/>
	 * Possible values are listed in the ClassLoaderIsolationLevel class.
	 *
	 * @param classLoaderIsolationLevel
	 * @see ClassLoaderIsolationLevel
	 */
	public void setClassLoaderIsolationLevel(int classLoaderIsolationLevel) {
		// Stored in preferences by name; it applies to the meta-model factories created at the
		// next start.
		this.classLoaderIsolationLevel = classLoaderIsolationLevel;
		preferences.put("classLoaderIsolationLevel", ClassLoaderIsolationLevel.name(classLoaderIsolationLevel));
	}

	/**
	 * Gets the classloader isolation level.
	 * <p/>
	 * Possible values are listed in the ClassLoaderIsolationLevel class.
	 *
	 * @return The classloader isolation level
	 * @see ClassLoaderIsolationLevel
	 */
	public int getClassLoaderIsolationLevel() {
		return classLoaderIsolationLevel;
	}

	public void forceState(int state) {
		// Sets the state field directly, without calling any lifecycle method.
		this.state = state;
	}
}
