package com.obnefen.eas.toolcommands.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.domainmanager.applicationrepository.DomainManagerService;
import com.obnefen.eas.domainmanager.kernlet.DomainManagerKernlet;
import com.obnefen.eas.repository.RepositoryModule;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * archive bundle of a WAR, and archive deploy, list and undeploy of it against a server booted
 * with the DomainManager (application repository) and Repository kernlets.
 */
class ArchiveBundleAndDeployTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File dir;

	/** The server's domain; Util keeps the paths of the first domain it sees, so it is set first. */
	@TempDir
	static File domainDir;

	static String installDir;

	@BeforeAll
	static void install() throws Exception
	{
		installDir = System.getProperty("obnefen.install.dir");
		System.setProperty("obnefen.domain.dir", domainDir.getPath());
		System.setProperty("obnefen.domain.name", "d1");
		System.setProperty("obnefen.server.name", "s1");
		// the bundle tool compiles the model against lib/kernel.jar of the install: here a jar whose
		// manifest names this test's class path
		File lib = new File(domainDir, "install/lib");
		lib.mkdirs();
		StringBuilder classPath = new StringBuilder();
		for (ClassLoader l = ArchiveBundleAndDeployTest.class.getClassLoader(); l != null; l = l.getParent())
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
	}

	@AfterAll
	static void restoreInstall()
	{
		if (installDir == null)
		{
			System.clearProperty("obnefen.install.dir");
		}
		else
		{
			System.setProperty("obnefen.install.dir", installDir);
		}
	}

	String out;

	int eas(MBeanServer mbeanServer, String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	File war() throws Exception
	{
		File war = new File(dir, "hello.war");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
		zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
		zip.write(("<web-app><display-name>hello</display-name></web-app>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.write("hello".getBytes("UTF-8"));
		zip.close();
		return war;
	}

	@Test
	void bundleOfAWarWritesAServerBundle() throws Exception
	{
		File tda = new File(dir, "hello.tda");
		assertEquals(0, eas(null, "archive", "bundle", "-noxmlvalidation", war().getPath(), tda.getPath()), out);
		ZipFile zip = new ZipFile(tda);
		try
		{
			assertNotNull(zip.getEntry("Model.class"), out);
			assertNotNull(zip.getEntry("Deploy.class"), out);
			assertNotNull(zip.getEntry("id"), out);
			assertNotNull(zip.getEntry("hello.war"), out);
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * The commands reach the MBean server directly only if the command line driver was loaded with
	 * com.obnefen.management.use_http_based_mejb=false (set above); a test run earlier in the same
	 * VM may have loaded it with the HTTP default.
	 */
	static boolean usesHttp() throws Exception
	{
		Field field = AbstractToolSubCommand.class.getDeclaredField("USE_HTTP_BASED_MEJB");
		field.setAccessible(true);
		return field.getBoolean(null);
	}

	static String uid(DirHandle instance) throws Exception
	{
		Properties id = new Properties();
		FileInputStream in = new FileInputStream(new File(instance.getFile(), "id"));
		try
		{
			id.load(in);
		}
		finally
		{
			in.close();
		}
		return id.getProperty("uid");
	}

	@Test
	void deployUpdateListAndUndeploy() throws Exception
	{
		assumeFalse(usesHttp(), "the command line driver was loaded for management over HTTP");
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/DomainManager").put("kernlet.classname", DomainManagerKernlet.class.getName());
		server.node("kernlets/DomainManager").put("customServiceClassnames", DomainManagerService.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", "com.obnefen.eas.management.kernlet.ManagementKernlet");
		server.node("kernlets/Repository").put("kernlet.classname", RepositoryModule.class.getName());
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			RepositoryModule module = null;
			for (Object child : harness.kernel())
			{
				if (child instanceof RepositoryModule)
				{
					module = (RepositoryModule) child;
				}
			}
			RepositoryService repository = (RepositoryService) harness.kernel().getService(module, this,
					RepositoryService.class, null, module);
			MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(module, this,
					J2EEManagementService.class, null, module)).getMBeanServer();
			File war = war();

			// an archive, bundled by the tool and activated
			assertEquals(0, eas(mbeanServer, "archive", "deploy", "-norestart", "-noxmlvalidation", "store", war.getPath()), out);
			assertEquals(0, eas(mbeanServer, "archive", "list", "store"), out);
			assertTrue(out.contains("  hello"), out);
			DirHandle[] deployed = repository.getDeployedArchives("store");
			assertEquals(1, deployed.length);
			assertTrue(new File(deployed[0].getFile(), "Model.class").exists());
			assertTrue(new File(deployed[0].getFile(), "hello.war").exists());
			String firstUid = uid(deployed[0]);

			// a second version, activated by archive update
			assertEquals(0, eas(mbeanServer, "archive", "deploy", "-norestart", "-noactivation", "-noxmlvalidation",
					"-version", "v2", "store", war.getPath()), out);
			assertEquals(firstUid, uid(repository.getDeployedArchives("store")[0]));
			assertEquals(0, eas(mbeanServer, "archive", "update", "-norestart", "-version", "v2", "store", "hello"), out);
			assertFalse(firstUid.equals(uid(repository.getDeployedArchives("store")[0])));

			// a directory, in place
			File shop = new File(dir, "shop");
			new File(shop, "WEB-INF").mkdirs();
			FileOutputStream webXml = new FileOutputStream(new File(shop, "WEB-INF/web.xml"));
			webXml.write("<web-app><display-name>shop</display-name></web-app>".getBytes("UTF-8"));
			webXml.close();
			assertEquals(0, eas(mbeanServer, "archive", "deploy", "-norestart", "-noxmlvalidation", "-inplace", "store", shop.getPath()), out);
			assertEquals(0, eas(mbeanServer, "archive", "list", "store"), out);
			assertTrue(out.contains("  shop"), out);
			deployed = repository.getDeployedArchives("store");
			assertEquals(2, deployed.length);

			assertEquals(0, eas(mbeanServer, "archive", "undeploy", "-norestart", "-appversion", "v2", "store", "hello"), out);
			assertEquals(1, repository.getDeployedArchives("store").length);
			assertEquals(0, eas(mbeanServer, "archive", "list", "store"), out);
			assertFalse(out.contains("hello"), out);
		}
		finally
		{
			harness.stop();
		}
	}
}
