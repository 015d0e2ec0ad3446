package com.obnefen.eas.toolcommands.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.management.MBeanServer;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system commands on a server booted from a created domain, through Main.execute with the
 * server's MBean server.
 */
class SystemCommandsTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		Category.getInstance("com.obnefen.eas.cmdlinedrivers").setLevel(Level.INFO);
	}

	@TempDir
	File tmp;

	MBeanServer mbeanServer;
	String out;

	int eas(String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(new StringWriter(), true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void listAndSetrealmOnTheSystemContainersOfACreatedDomain() throws Exception
	{
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "Repository", "SystemManager");
		try
		{
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			ObnefenPreferences containers = ObnefenPreferencesManager.systemRoot().node(
					"com.obnefen.eas/domains/d1/servers/s1/kernlets/SystemManager/kernlets");

			assertEquals(0, eas("system", "list"), out);
			assertTrue(out.contains("System containers in the s1 server:"), out);
			String[] names = { "management", "public", "default", "autodeploy" };
			for (int i = 0; i < names.length; i++)
			{
				assertTrue(out.contains("  " + names[i] + "\n"), out);
			}

			assertEquals(0, eas("system", "setrealm", "public", "ldap-demo"), out);
			assertEquals("ldap-demo", containers.node("public").get("securityRealm", null));
		}
		finally
		{
			harness.stop();
		}
	}
}
