package com.obnefen.eas.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.domainmanager.applicationrepository.DomainManagerService;
import com.obnefen.eas.domainmanager.kernlet.DomainManagerKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.DirHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server with the DomainManager (hosting the application repository) and the Repository
 * kernlets: an application predeployed the way "domain create" does it reaches the server's
 * repository cache, and archive list and archive undeploy work on it through the command line
 * driver.
 */
class RepositoryModuleTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File domainDir;

	String out;

	int eas(MBeanServer mbeanServer, String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	/** A server bundle as archive bundle writes it: the model, the id and the archive. */
	static void tda(File file, String uid) throws Exception
	{
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("Model.class"));
		zip.write(new byte[] { (byte) 0xca, (byte) 0xfe });
		zip.putNextEntry(new ZipEntry("id"));
		zip.write(("uid=" + uid + "\n").getBytes("ISO-8859-1"));
		zip.putNextEntry(new ZipEntry("hello.war"));
		zip.write(new byte[0]);
		zip.close();
	}

	@Test
	void predeployedApplicationReachesTheCacheAndIsListedAndUndeployed() throws Exception
	{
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
			// predeployed as domain create does it (the domain's applicationrepository)
			File appDir = new File(Util.getAppRepository(), "s1/public/hello");
			tda(new File(appDir, "initial/hello.tda"), "u1");
			Files.write(new File(appDir, "active.properties").toPath(), "active=initial\n".getBytes("ISO-8859-1"));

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
			MBeanServer mbeanServer = module.getJ2EEManagementService().getMBeanServer();

			DirHandle[] deployed = repository.getDeployedArchives("public");
			assertEquals(1, deployed.length);
			assertEquals(new File(Util.getRepositoryCache(), "public/hello/0").getCanonicalFile(),
					deployed[0].getFile().getCanonicalFile());
			assertTrue(new File(deployed[0].getFile(), "hello.war").exists());
			assertArrayEquals(new String[] { "hello" }, repository.getNewArchives("public"));

			assertEquals(0, eas(mbeanServer, "archive", "list", "public"), out);
			assertTrue(out.contains("  hello"), out);

			assertEquals(0, eas(mbeanServer, "archive", "undeploy", "-norestart", "-appversion", "initial", "public", "hello"), out);
			assertFalse(appDir.exists());
			assertEquals(0, repository.getDeployedArchives("public").length);
			assertArrayEquals(new String[] { "hello" }, repository.getRemovedArchives("public"));
			assertEquals(0, eas(mbeanServer, "archive", "list", "public"), out);
			assertFalse(out.contains("hello"), out);
		}
		finally
		{
			harness.stop();
		}
	}
}
