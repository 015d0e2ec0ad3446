/*
 * Represents the server: it reports the server's state, shuts it down, passes system container
 * operations to the management kernlet's SystemManager, and installs or uninstalls kernlets at
 * runtime. An install writes a node under the kernlets configuration, loads the kernlet from it
 * with the kernel's module class loader as context loader, then adds, inits and starts it. On
 * failure it undoes the kernel entry and the node. Kernlets installed here are remembered by name
 * so that uninstall finds them first; others are found by the class name their node holds.
 */
package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.kernlet.PerformPlannedFailOverEvent;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.server.EASKernelMBean;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.Kernel;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.kernlet.KernletUtil;
import com.obnefen.kernlet.PreferencesBasedKernelLoader;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of the server. System container operations go to the server's SystemManager,
 * kernlet operations to the kernel and the kernlets node of the server's configuration.
 */
public class J2EEServerMO extends AbstractJ2EEManagedObject implements J2EEServerMOMBean
{
	private static final Category log = Category.getInstance(J2EEServerMO.class);

	/**
	 * Source of the kernel, the SystemManager and the kernlets configuration node that the
	 * operations here use.
	 */
	protected ManagementKernlet managementKernlet;

	/**
	 * The kernlets installed through this object, by name.
	 */
	protected Map installedKernlets = new HashMap();

	public J2EEServerMO(ManagementKernlet managementKernlet, MBeanServer mbeanServer, ObjectName objectName)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		this.managementKernlet = managementKernlet;
	}

	public String getState()
	{
		return KernletUtil.state(managementKernlet.kernel());
	}

	public boolean ping()
	{
		// Gives true whenever the call reaches this object.
		return true;
	}

	/**
	 * An EASKernel shuts itself down and ends the VM. Any other kernel is stopped and destroyed on
	 * a thread of its own, so that this call returns first.
	 */
	public void shutdown()
	{
		final Kernel kernel = managementKernlet.kernel();
		if (kernel instanceof EASKernelMBean)
		{
			((EASKernelMBean) kernel).shutdown();
			return;
		}
		// kernel is final so that the anonymous Runnable can use it; stop runs before destroy, and
		// a failure of either is only logged.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					kernel.stop();
					kernel.destroy();
				}
				catch (Exception e)
				{
					log.error("Error shutting down", e);
				}
			}
		}, "shutdown").start();
	}

	protected SystemManager systemManager()
	{
		SystemManager systemManager = managementKernlet.getSystemManager();
		if (systemManager == null)
		{
			// Every container operation goes through here, so on a server without a SystemManager
			// they fail with an IllegalStateException.
			throw new IllegalStateException("The server has no SystemManager");
		}
		return systemManager;
	}

	public String[] getSystemContainers() throws Exception
	{
		String[] names = systemManager().getSystemContainerNames();
		String serverName = objectName.getKeyProperty("name");
		String[] result = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// For server s1 and container c, the entry is the object name Util builds from s1 and
			// c, with one entry per container in the manager's order.
			result[i] = Util.createSystemContainerName(serverName, names[i], null);
		}
		return result;
	}

	/**
	 * The container gets the settings a DefaultSystemContainer has when its node gives none.
	 */
	public void createSystemContainer(String name) throws Exception
	{
		// The arguments line up with the long overload: empty description, null realm, monitoring
		// off with an interval of 10000, run level -1, null inflate strategy, the default
		// isolation level, and not a kernel container.
		systemManager().createSystemContainer(name, "", null, false, 10000, -1, null,
				com.obnefen.eas.util.Util.getDefaultClassLoaderIsolationLevel(), false);
	}

	public void createSystemContainer(String name, String description, String securityRealm,
			boolean fileMonitoringEnabled, int fileMonitoringInterval, int containerRunLevel,
			String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
		throws Exception
	{
		systemManager().createSystemContainer(name, description, securityRealm, fileMonitoringEnabled,
				fileMonitoringInterval, containerRunLevel, volumeInflateStrategy, classLoaderIsolationLevel,
				kernelContainer);
	}

	public void removeSystemContainer(String name) throws Exception
	{
		systemManager().removeSystemContainer(name);
	}

	/**
	 * Every container is tried; the first failure is thrown afterwards.
	 */
	public void startAllSystemContainers() throws Exception
	{
		SystemManager systemManager = systemManager();
		SystemContainer[] containers = systemManager.getSystemContainers();
		Exception failure = null;
		for (int i = 0; i < containers.length; i++)
		{
			// Containers already started are skipped, so a second call starts only containers that
			// are not in the started state.
			if (containers[i].getState() != Kernlet.STATE_STARTED)
			{
				try
				{
					systemManager.startSystemContainer(containers[i].getContainerName());
				}
				catch (Exception e)
				{
					// Only the first failure is kept: if the second and third of three containers
					// fail, the third is still tried and the second's exception is thrown.
					if (failure == null)
					{
						failure = e;
					}
				}
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	public void performPlannedFailOver(String[] allowedReplicationServers)
	{
		// The request goes to the kernel as an event with this object as its source and the
		// allowed servers as given.
		managementKernlet.kernel().handleKernletEvent(new PerformPlannedFailOverEvent(this, allowedReplicationServers));
	}

	public String[] getKernlets() throws Exception
	{
		// Names of all configured kernlet nodes, whether those kernlets were loaded with the
		// server or installed here.
		return managementKernlet.kernletsPreferences().childrenNames();
	}

	public synchronized void installKernlet(String name, String className, Properties properties, boolean reinstall)
		throws Exception
	{
		ObnefenPreferences kernlets = managementKernlet.kernletsPreferences();
		if (kernlets.nodeExists(name))
		{
			if (!reinstall)
			{
				throw new InstanceAlreadyExistsException("Kernlet " + name + " is already installed");
			}
			// With reinstall, the existing kernlet is stopped and its node removed before the new
			// node is written, so if the steps below fail, neither the old kernlet nor the new one
			// remains.
			uninstallKernlet(name);
		}

		ObnefenPreferences node = kernlets.node(name);
		node.put(PreferencesBasedKernelLoader.CLASSNAME_KEY, className);
		// Each property becomes a key of the node next to the class name; a property with the same
		// key as the class name key replaces it, because it is written later.
		if (properties != null)
		{
			for (Iterator i = properties.keySet().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				node.put(key, properties.getProperty(key));
			}
		}

		// The kernlet class is loaded like those of the kernel, which may hold the jars added to
		// the domain's lib directories.
		Kernel kernel = managementKernlet.kernel();
		Thread thread = Thread.currentThread();
		// The caller's context loader is saved here and restored in finally, whether the install
		// succeeds or fails.
		ClassLoader contextClassLoader = thread.getContextClassLoader();
		Kernlet kernlet = null;
		try
		{
			thread.setContextClassLoader(kernel.getModuleClassLoader());
			// Load, add, init and start run in this order, and a failure at any of them ends in
			// the catch below.
			kernlet = PreferencesBasedKernelLoader.load(node);
			kernel.add(kernlet);
			kernlet.init();
			kernlet.start();
		}
		catch (Exception e)
		{
			log.error("Unable to install kernlet " + name, e);
			// kernlet is null only when loading failed, before anything was added to the kernel.
			if (kernlet != null)
			{
				kernel.remove(kernlet);
			}
			// The node is removed and the original exception rethrown, so a failed install leaves
			// no configuration behind.
			node.removeNode();
			throw e;
		}
		finally
		{
			thread.setContextClassLoader(contextClassLoader);
		}
		// Recorded only after start succeeded.
		installedKernlets.put(name, kernlet);
		log.info("Installed kernlet " + name + " (" + className + ")");
	}

	public synchronized void uninstallKernlet(String name) throws Exception
	{
		ObnefenPreferences kernlets = managementKernlet.kernletsPreferences();
		if (!kernlets.nodeExists(name))
		{
			throw new InstanceNotFoundException("No kernlet " + name + " is installed");
		}
		ObnefenPreferences node = kernlets.node(name);

		// The class name from the node lets findKernlet locate a kernlet that was loaded when the
		// server started.
		Kernlet kernlet = findKernlet(name, node.get(PreferencesBasedKernelLoader.CLASSNAME_KEY, null));
		if (kernlet != null)
		{
			// If stop or destroy throws, the map entry and the node stay, so uninstall can be
			// called again.
			kernlet.stop();
			kernlet.destroy();
			managementKernlet.kernel().remove(kernlet);
		}
		installedKernlets.remove(name);
		node.removeNode();
		log.info("Uninstalled kernlet " + name);
	}

	/**
	 * A kernlet loaded with the server is found by the class its node names.
	 */
	protected Kernlet findKernlet(String name, String className)
	{
		// The map is checked first. Otherwise the first kernel child whose class name equals the
		// node's is taken, so of two kernlets of one class only the first found matches, and a
		// null class name matches nothing.
		Kernlet kernlet = (Kernlet) installedKernlets.get(name);
		if (kernlet != null)
		{
			return kernlet;
		}
		for (Iterator i = managementKernlet.kernel().iterator(); i.hasNext();)
		{
			Object child = i.next();
			if (child.getClass().getName().equals(className))
			{
				return (Kernlet) child;
			}
		}
		return null;
	}
}
