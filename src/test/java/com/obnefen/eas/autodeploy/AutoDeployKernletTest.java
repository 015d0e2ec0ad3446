/*
 * Boots server s1 of domain d1 with the domain manager, management and autodeploy kernlets set in
 * file-based preferences. It then drops a minimal WAR into the server's autodeploy directory and
 * polls the application repository over JMX until it lists the archive. After the file is deleted
 * it polls again until the archive is gone. Beforehand, install builds an install tree whose
 * lib/kernel.jar holds only a manifest Class-Path naming this test's class path, and points
 * obnefen.install.dir at it; the test restores the old value of that property at the end.
 */
package com.obnefen.eas.autodeploy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.domainmanager.applicationrepository.DomainManagerService;
import com.obnefen.eas.domainmanager.kernlet.DomainManagerKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A WAR dropped into the server's autodeploy directory is bundled, deployed and activated in the
 * application repository for the "autodeploy" system, and undeployed when it is removed.
 */
class AutoDeployKernletTest
{
	/**
	 * JUnit makes a new directory for each test and removes it afterwards; it holds the install
	 * tree and the preferences.
	 */
	@TempDir
	File domainDir;

	/**
	 * An install for the bundle tool: lib/kernel.jar names this test's class path, lib/dtd is the
	 * repository's.
	 */
	void install() throws Exception
	{
		File lib = new File(domainDir, "install/lib");
		lib.mkdirs();
		// The DTDs are read from install/lib/dtd relative to the working directory, so the test
		// expects to run from the repository root.
		File[] dtds = new File("install/lib/dtd").listFiles();
		new File(lib, "dtd").mkdirs();
		for (int i = 0; i < dtds.length; i++)
		{
			Files.copy(dtds[i].toPath(), new File(lib, "dtd/" + dtds[i].getName()).toPath());
		}
		StringBuilder classPath = new StringBuilder();
		// Collects the URLs of each URLClassLoader in the loader chain, then each java.class.path
		// entry; manifest Class-Path entries are space-separated URLs, hence toExternalForm and
		// the trailing space.
		for (ClassLoader l = AutoDeployKernletTest.class.getClassLoader(); l != null; l = l.getParent())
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
		// The jar has no entries; closing it right away writes just the manifest.
		new JarOutputStream(new FileOutputStream(new File(lib, "kernel.jar")), manifest).close();
		System.setProperty("obnefen.install.dir", new File(domainDir, "install").getPath());
	}

	List archiveNames(MBeanServer mbeanServer) throws Exception
	{
		// Asks the repository MBean for the archive names of the deployment target server s1,
		// system autodeploy; the signature array names the parameter type so the MBean server can
		// pick the operation.
		return Arrays.asList((String[]) mbeanServer.invoke(
				new ObjectName("d1:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository"),
				"getArchiveNames", new Object[] { new DeploymentTargetImpl("s1", "autodeploy") },
				new String[] { DeploymentTarget.class.getName() }));
	}

	@Test
	void aWarDroppedIntoTheDirectoryIsDeployedAndUndeployedWhenRemoved() throws Exception
	{
		// Saved before install overwrites it, so the finally block can restore or clear it.
		String installDir = System.getProperty("obnefen.install.dir");
		install();
		// Switches preferences to the file-system factory with its root under domainDir, so the
		// server settings written below are stored there for the boot to read.
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/DomainManager").put("kernlet.classname", DomainManagerKernlet.class.getName());
		server.node("kernlets/DomainManager").put("customServiceClassnames", DomainManagerService.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", "com.obnefen.eas.management.kernlet.ManagementKernlet");
		server.node("kernlets/AutoDeploy").put("kernlet.classname", AutoDeployKernlet.class.getName());
		server.node("kernlets/AutoDeploy").put("interval", "100");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			AutoDeployKernlet kernlet = null;
			// Iterating the kernel yields its kernlets; the last AutoDeployKernlet found is the
			// requester passed to getService.
			for (Object child : harness.kernel())
			{
				if (child instanceof AutoDeployKernlet)
				{
					kernlet = (AutoDeployKernlet) child;
				}
			}
			MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();

			File dir = new File(Util.getServerDir(), "autodeploy");
			dir.mkdirs();
			File war = new File(dir, "hello.war");
			// A WAR holding only WEB-INF/web.xml with the display name hello, which is also the
			// file name without .war.
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
			zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			zip.write(("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
					+ "\"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app><display-name>hello</display-name></web-app>")
					.getBytes("UTF-8"));
			zip.close();

			// Polls up to 300 times with 100 ms sleeps, about 30 seconds; the assert after the
			// loop reports the failure if the archive never shows.
			for (int i = 0; i < 300 && !archiveNames(mbeanServer).contains("hello"); i++)
			{
				Thread.sleep(100);
			}
			assertTrue(archiveNames(mbeanServer).contains("hello"));

			// The delete must succeed, since removing the file is what should cause the undeploy.
			assertTrue(war.delete());
			for (int i = 0; i < 300 && archiveNames(mbeanServer).contains("hello"); i++)
			{
				Thread.sleep(100);
			}
			assertTrue(!archiveNames(mbeanServer).contains("hello"));
		}
		finally
		{
			harness.stop();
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
