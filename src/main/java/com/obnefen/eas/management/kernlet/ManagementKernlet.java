package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.container.SystemManager;
import com.obnefen.eas.api.domainmanager.DomainManagerService;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.domainmanager.kernlet.DelegatingMBeanServer;
import com.obnefen.eas.server.EASKernelMBean;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.Kernel;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Creates the server's MBean server and offers it as the J2EEManagementService. On start it
 * registers the J2EEDomain, J2EEServer and JVM managed objects, and the kernel as
 * "EAS:name=kernel" when the kernel is an EASKernel.
 */
public class ManagementKernlet extends AbstractEASKernlet
{
	private static final Category log = Category.getInstance(ManagementKernlet.class);

	static final String KERNEL_MBEAN_NAME = "EAS:name=kernel";

	protected MBeanServer mbeanServer;
	protected MBeanServer localMBeanServer;
	protected String domainName;
	protected String serverName;
	protected J2EEManagementServiceImpl service;
	protected J2EEDomainMO domainMO;
	protected J2EEServerMO serverMO;
	protected DefaultJVMMO jvmMO;
	protected ObjectName kernelMBeanName;

	public ManagementKernlet()
	{
		setName("ManagementKernlet");
		// The kernlets from run level 3 on look the service up in their init.
		setRunLevel(2);
	}

	protected void doConfigure()
	{
	}

	protected void doInit() throws KernletInitException
	{
		super.doInit();

		domainName = Util.getDomainName();
		serverName = Util.getServerName();
		// Every JSR-77 name built from here on is in the domain of this server.
		com.obnefen.eas.api.management.servermodel.Util.setDefaultDomainName(domainName);

		// The tools and the managed objects call attribute getters and setters as operations
		// (e.g. "getState", "setDescription"), which the MBean server only allows with this set.
		if (System.getProperty("jmx.invoke.getters") == null)
		{
			System.setProperty("jmx.invoke.getters", "true");
		}
		// Offline until the domain manager kernlet connects it to the domain manager's MBean server.
		localMBeanServer = MBeanServerFactory.createMBeanServer(domainName);
		mbeanServer = new DelegatingMBeanServer(null, localMBeanServer);
		service = new J2EEManagementServiceImpl();
		((BeanContextServices) getBeanContext()).addService(J2EEManagementService.class, service);
	}

	protected void doStart() throws KernletStartException
	{
		super.doStart();

		try
		{
			domainMO = new J2EEDomainMO(mbeanServer,
					new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createDomainName(null)));
			serverMO = new J2EEServerMO(this, mbeanServer,
					new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createServerName(serverName, null)));
			jvmMO = new DefaultJVMMO(mbeanServer,
					new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createJVMName(serverName, null)));
		}
		catch (Exception e)
		{
			log.error("Unable to register the domain and server managed objects", e);
		}

		Kernel kernel = getKernel();
		if (kernel instanceof EASKernelMBean)
		{
			try
			{
				kernelMBeanName = new ObjectName(KERNEL_MBEAN_NAME);
				mbeanServer.registerMBean(kernel, kernelMBeanName);
			}
			catch (Exception e)
			{
				kernelMBeanName = null;
				log.error("Unable to register the kernel as " + KERNEL_MBEAN_NAME, e);
			}
		}
	}

	protected void doStop() throws KernletStopException
	{
		super.doStop();

		AbstractJ2EEManagedObject[] managedObjects = { jvmMO, serverMO, domainMO };
		for (int i = 0; i < managedObjects.length; i++)
		{
			if (managedObjects[i] != null)
			{
				try
				{
					managedObjects[i].unregister();
				}
				catch (Exception e)
				{
					log.warn("Unable to unregister " + managedObjects[i].getObjectName(), e);
				}
			}
		}
		jvmMO = null;
		serverMO = null;
		domainMO = null;

		if (kernelMBeanName != null)
		{
			try
			{
				mbeanServer.unregisterMBean(kernelMBeanName);
			}
			catch (Exception e)
			{
				log.warn("Unable to unregister " + KERNEL_MBEAN_NAME, e);
			}
			kernelMBeanName = null;
		}
	}

	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();

		((BeanContextServices) getBeanContext()).revokeService(J2EEManagementService.class, service, true);
		MBeanServerFactory.releaseMBeanServer(localMBeanServer);
		mbeanServer = null;
		localMBeanServer = null;
	}

	/**
	 * The root of the kernlet tree, for the server's managed object.
	 */
	Kernel kernel()
	{
		return getKernel();
	}

	/**
	 * The node holding the configuration of the server's kernlets, the parent of this kernlet's
	 * own node.
	 */
	ObnefenPreferences kernletsPreferences()
	{
		return (ObnefenPreferences) preferences.parent();
	}

	/**
	 * The SystemManager service of the server, or null when the server has none.
	 */
	SystemManager getSystemManager()
	{
		try
		{
			return (SystemManager) ((BeanContextServices) getBeanContext()).getService(this, this,
					SystemManager.class, null, this);
		}
		catch (TooManyListenersException e)
		{
			log.error("Unable to discover SystemManager", e);
			return null;
		}
	}

	class J2EEManagementServiceImpl implements J2EEManagementService, BeanContextServiceProvider
	{
		public MBeanServer getMBeanServer()
		{
			return mbeanServer;
		}

		public String getDomainNamePart()
		{
			return domainName;
		}

		public String getServerNamePart()
		{
			return serverName;
		}

		/**
		 * Asks the domain manager of the server, if it has one.
		 */
		public boolean isRemoteMBeanServerAvailable()
		{
			BeanContextServices services = (BeanContextServices) getBeanContext();
			if (!services.hasService(DomainManagerService.class))
			{
				return false;
			}
			try
			{
				DomainManagerService domainManager = (DomainManagerService) services.getService(
						ManagementKernlet.this, this, DomainManagerService.class, null, ManagementKernlet.this);
				return domainManager != null && domainManager.isRemoteMBeanServerAvailable();
			}
			catch (TooManyListenersException e)
			{
				return false;
			}
		}

		public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
		{
			return new ArrayList().iterator();
		}

		public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
		{
			return this;
		}

		public void releaseService(BeanContextServices bcs, Object requestor, Object service)
		{
		}
	}
}
