/*
 * Boots a server from a freshly created domain d1/s1 and runs the system commands through
 * Main.execute with its MBean server. Each step is checked three ways: exit status and output, the
 * DefaultSystemManager among the kernel's children, and the preferences stored under the server's
 * SystemManager node. The single test builds on its own state: create apps, list, stop, start,
 * restart, startall, setrealm, then create shop and change only its description, then remove apps.
 */
package com.obnefen.eas.toolcommands.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.systemcontainer.DefaultSystemContainer;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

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

	/**
	 * Only standard output lands in out; error output goes to a throwaway buffer, so a failure
	 * shows only through the exit status.
	 */
	int eas(String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(new StringWriter(), true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void createStopStartRestartStartallSetrealmAndRemove() throws Exception
	{
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			// The kernel's first child serves as requester and owner; it is needed only to reach
			// the management service and its MBean server.
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			DefaultSystemManager manager = null;
			for (Iterator i = harness.kernel().iterator(); i.hasNext();)
			{
				Object child = i.next();
				if (child instanceof DefaultSystemManager)
				{
					manager = (DefaultSystemManager) child;
				}
			}
			// Each system container's settings live in a child node named after it, such as apps
			// under this path.
			ObnefenPreferences containers = ObnefenPreferencesManager.systemRoot().node(
					"com.obnefen.eas/domains/d1/servers/s1/kernlets/SystemManager/kernlets");

			assertEquals(0, eas("system", "create", "-realm", "ldap-demo", "-runlevel", "12", "apps"), out);
			assertEquals(Kernlet.STATE_STARTED, manager.getSystemContainer("apps").getState());
			assertEquals("ldap-demo", containers.node("apps").get("securityRealm", null));
			assertEquals(12, manager.getSystemContainer("apps").getRunLevel());
			assertEquals(0, eas("system", "list"), out);
			String[] names = { "management", "public", "default", "autodeploy", "apps" };
			for (int i = 0; i < names.length; i++)
			{
				// Each name must appear as its own indented line, two spaces, the name, then a
				// newline, so apps is not matched inside a longer name.
				assertTrue(out.contains("  " + names[i] + "\n"), out);
			}

			assertEquals(0, eas("system", "stop", "apps"), out);
			assertEquals(Kernlet.STATE_STOPPED, manager.getSystemContainer("apps").getState());
			assertEquals(0, eas("system", "start", "apps"), out);
			assertEquals(Kernlet.STATE_STARTED, manager.getSystemContainer("apps").getState());
			long started = ((DefaultSystemContainer) manager.getSystemContainer("apps")).getStartTime();
			// The pause lets the clock move, so the restarted container's start time must be
			// strictly greater than the one recorded before.
			Thread.sleep(10);
			assertEquals(0, eas("system", "restart", "apps"), out);
			assertEquals(Kernlet.STATE_STARTED, manager.getSystemContainer("apps").getState());
			assertTrue(((DefaultSystemContainer) manager.getSystemContainer("apps")).getStartTime() > started);

			assertEquals(0, eas("system", "stop", "apps"), out);
			assertEquals(0, eas("system", "startall"), out);
			assertEquals(Kernlet.STATE_STARTED, manager.getSystemContainer("apps").getState());

			assertEquals(0, eas("system", "setrealm", "apps", "default"), out);
			assertEquals("default", containers.node("apps").get("securityRealm", null));

			// a change of the description alone leaves the container's other settings as they are
			assertEquals(0, eas("system", "create", "-runlevel", "12", "-classloaderisolation", "2", "-enableautorestart",
					"-monitoringinterval", "30", "-kernel", "true", "shop"), out);
			// Built directly with only domain, server, container and description set, so every
			// other setting of shop must come through unchanged.
			SystemChangeCommandImpl change = new SystemChangeCommandImpl();
			change.setDomainName("d1");
			change.setServerName("s1");
			change.setSystemName("shop");
			change.setDescription("the shop");
			change.setManagementEJB(ServerHarness.management(mbeanServer));
			change.execute();
			ObnefenPreferences shop = containers.node("shop");
			assertEquals(12, shop.getInt("runLevel", -1));
			// The level given as 2 on the command line is stored as MODULE.
			assertEquals("MODULE", shop.get("classLoaderIsolationLevel", null));
			assertTrue(shop.getBoolean("kernelContainer", false));
			assertTrue(shop.getBoolean("fileMonitoringEnabled", false));
			// -monitoringinterval 30 is stored as 30000, a factor of a thousand between the
			// command's unit and the stored one.
			assertEquals(30000, shop.getInt("fileMonitoringInterval", -1));

			assertEquals(0, eas("system", "remove", "apps"), out);
			// Removal deletes the container's preference node as well as dropping it from the
			// listing below.
			assertFalse(containers.nodeExists("apps"));
			assertEquals(0, eas("system", "list"), out);
			assertFalse(out.contains("  apps\n"), out);
		}
		finally
		{
			harness.stop();
		}
	}
}
