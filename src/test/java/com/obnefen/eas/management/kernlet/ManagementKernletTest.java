package com.obnefen.eas.management.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagementKernletTest
{
	@TempDir
	File domainDir;

	@Test
	void offersTheMBeanServerOfTheServerAsJ2EEManagementService() throws Exception
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", ManagementKernlet.class.getName());

		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			ManagementKernlet kernlet = (ManagementKernlet) harness.kernel().iterator().next();
			J2EEManagementService service = (J2EEManagementService) harness.kernel().getService(
					kernlet, this, J2EEManagementService.class, null, kernlet);
			assertNotNull(service);
			MBeanServer mbeanServer = service.getMBeanServer();
			assertEquals("d1", mbeanServer.getDefaultDomain());
			assertEquals("d1", service.getDomainNamePart());
			assertEquals("s1", service.getServerNamePart());
			assertTrue(MBeanServerFactory.findMBeanServer(null).contains(mbeanServer));
		}
		finally
		{
			harness.stop();
		}
	}
}
