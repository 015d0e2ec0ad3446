/*
 * Boots a server through ServerHarness with EASKernel as its kernel and three kernlets configured
 * in file-system preferences. It then lays out an application in the application repository: a
 * directory holding active.properties, which names the active version, and one folder per version
 * containing a .tda zip. It gets RepositoryService from the kernel for the RepositoryModule and
 * checks the archive has been unpacked into the repository cache and is listed as new. After
 * undeploy through the repository MBean it checks the files are gone and the archive is listed as
 * removed.
 */
package com.obnefen.eas.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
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
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server with the DomainManager (hosting the application repository) and the Repository
 * kernlets: an application predeployed the way "domain create" does it reaches the server's
 * repository cache, and leaves it when it is undeployed from the application repository.
 */
class RepositoryModuleTest
{
	@TempDir
	File domainDir;

	/** A server bundle as archive bundle writes it: the model, the id and the archive. */
	static void tda(File file, String uid) throws Exception
	{
		// The version folder does not exist yet, so its parents are created first.
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("Model.class"));
		zip.write(new byte[] { (byte) 0xca, (byte) 0xfe });
		zip.putNextEntry(new ZipEntry("id"));
		// The id entry holds one properties line, uid=<uid>, in ISO-8859-1 as properties files
		// use.
		zip.write(("uid=" + uid + "\n").getBytes("ISO-8859-1"));
		zip.putNextEntry(new ZipEntry("hello.war"));
		// The war is empty; only its presence in the cache is checked.
		zip.write(new byte[0]);
		// Closing writes the zip's central directory; without it the archive could not be read.
		zip.close();
	}

	@Test
	void predeployedApplicationReachesTheCacheUntilUndeployed() throws Exception
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/DomainManager").put("kernlet.classname", DomainManagerKernlet.class.getName());
		// The DomainManager kernlet is told to host DomainManagerService through
		// customServiceClassnames.
		server.node("kernlets/DomainManager").put("customServiceClassnames", DomainManagerService.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", "com.obnefen.eas.management.kernlet.ManagementKernlet");
		server.node("kernlets/Repository").put("kernlet.classname", RepositoryModule.class.getName());

		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			// predeployed as domain create does it (the domain's applicationrepository)
			File appDir = new File(Util.getAppRepository(), "s1/public/predeployed");
			// The version folder "initial" holds the bundle with uid u1, and active.properties
			// selects that folder; both are written after the harness has booted.
			tda(new File(appDir, "initial/predeployed.tda"), "u1");
			Files.write(new File(appDir, "active.properties").toPath(), "active=initial\n".getBytes("ISO-8859-1"));

			RepositoryModule module = null;
			// The last RepositoryModule among the kernel's children is kept; module stays null if
			// there is none.
			for (Object child : harness.kernel())
			{
				if (child instanceof RepositoryModule)
				{
					module = (RepositoryModule) child;
				}
			}
			// The module is both the child asking for the service and the listener told if it is
			// revoked.
			RepositoryService repository = (RepositoryService) harness.kernel().getService(module, this,
					RepositoryService.class, null, module);
			MBeanServer mbeanServer = module.getJ2EEManagementService().getMBeanServer();

			DirHandle[] deployed = repository.getDeployedArchives("public");
			assertEquals(1, deployed.length);
			// The deployed archive is expected under the cache at target, application name and a
			// numbered folder, here public/predeployed/0; canonical files are compared so a temp
			// path reached through a symbolic link still matches.
			assertEquals(new File(Util.getRepositoryCache(), "public/predeployed/0").getCanonicalFile(),
					deployed[0].getFile().getCanonicalFile());
			assertTrue(new File(deployed[0].getFile(), "hello.war").exists());
			assertArrayEquals(new String[] { "predeployed" }, repository.getNewArchives("public"));

			// undeployed from the application repository (as archive undeploy does it)
			mbeanServer.invoke(new ObjectName("d1:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository"),
					"undeploy", new Object[] { new DeploymentTargetImpl("s1", "public"), "predeployed", "initial" },
					new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName() });
			// Undeploy removes the application's whole directory, active.properties included, not
			// only the version folder.
			assertFalse(appDir.exists());
			assertEquals(0, repository.getDeployedArchives("public").length);
			// The removed archive is reported by application name.
			assertArrayEquals(new String[] { "predeployed" }, repository.getRemovedArchives("public"));
		}
		finally
		{
			harness.stop();
		}
	}
}
