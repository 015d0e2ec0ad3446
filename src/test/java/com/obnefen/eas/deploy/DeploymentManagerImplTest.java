package com.obnefen.eas.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.domainmanager.applicationrepository.DomainManagerService;
import com.obnefen.eas.domainmanager.kernlet.DomainManagerKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSR-88 deployment manager of a deployer:obnefen URI distributes a WAR to the application
 * repository of a server booted with the DomainManager kernlet. The management EJB it calls is
 * here the server's MBean server itself.
 */
class DeploymentManagerImplTest
{
	@TempDir
	File domainDir;

	/** An install for the bundle tool: lib/kernel.jar names this test's class path. */
	void install() throws Exception
	{
		File lib = new File(domainDir, "install/lib");
		lib.mkdirs();
		StringBuilder classPath = new StringBuilder();
		for (ClassLoader l = DeploymentManagerImplTest.class.getClassLoader(); l != null; l = l.getParent())
		{
			if (l instanceof URLClassLoader)
			{
				URL[] urls = ((URLClassLoader) l).getURLs();
				for (int i = 0; i < urls.length; i++)
				{
					classPath.append(urls[i].toExternalForm()).append(' ');
				}
			}
		}
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		while (st.hasMoreTokens())
		{
			classPath.append(new File(st.nextToken()).toURI().toURL().toExternalForm()).append(' ');
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		new JarOutputStream(new FileOutputStream(new File(lib, "kernel.jar")), manifest).close();
		System.setProperty("obnefen.install.dir", new File(domainDir, "install").getPath());
		// the portable descriptors are validated against the repository's DTDs
		System.setProperty("obnefen.dtd.dir", new File("install/lib/dtd").getAbsolutePath());
	}

	@Test
	void distributesAWarToTheRepositoryOfTheTarget() throws Exception
	{
		String installDir = System.getProperty("obnefen.install.dir");
		install();
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/DomainManager").put("kernlet.classname", DomainManagerKernlet.class.getName());
		server.node("kernlets/DomainManager").put("customServiceClassnames", DomainManagerService.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", "com.obnefen.eas.management.kernlet.ManagementKernlet");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			final MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();

			Class.forName(DeploymentFactoryImpl.class.getName());
			DeploymentManager manager = DeploymentFactoryManager.getInstance().getDeploymentManager(
					"deployer:obnefen:127.0.0.1/d1/s1/jsr88", "administrator", "");
			((DeploymentManagerImpl) manager).mEjb = (Management) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { Management.class }, new InvocationHandler()
					{
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							try
							{
								return MBeanServer.class.getMethod(method.getName(), method.getParameterTypes()).invoke(mbeanServer, args);
							}
							catch (InvocationTargetException e)
							{
								throw e.getTargetException();
							}
						}
					});

			File war = new File(domainDir, "hello.war");
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
			zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			zip.write(("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
					+ "\"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app><display-name>hello</display-name></web-app>")
					.getBytes("UTF-8"));
			zip.close();

			ProgressObject progress = manager.distribute(manager.getTargets(), war, null);
			for (int i = 0; i < 600 && progress.getDeploymentStatus().isRunning(); i++)
			{
				Thread.sleep(100);
			}
			assertTrue(progress.getDeploymentStatus().isCompleted(), progress.getDeploymentStatus().getMessage());
			TargetModuleID[] ids = progress.getResultTargetModuleIDs();
			assertEquals("hello", ids[0].getModuleID());
			assertEquals("d1/s1/jsr88", ids[0].getTarget().getName());
			String[] names = (String[]) mbeanServer.invoke(
					new ObjectName("d1:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository"),
					"getArchiveNames", new Object[] { new DeploymentTargetImpl("s1", "jsr88") },
					new String[] { DeploymentTarget.class.getName() });
			assertEquals(Arrays.asList("hello"), Arrays.asList(names));
		}
		finally
		{
			harness.stop();
			System.clearProperty("obnefen.dtd.dir");
			if (installDir == null)
			{
				System.clearProperty("obnefen.install.dir");
			}
			else
			{
				System.setProperty("obnefen.install.dir", installDir);
			}
		}
	}
}
