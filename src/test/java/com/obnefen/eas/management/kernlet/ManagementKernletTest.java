/*
 * Boots a server whose file-system preferences hold only a kernel, a ThreadPool kernlet and a
 * ManagementKernlet, then runs command-line commands through Main.execute against that kernlet's
 * MBean server, as tools inside the server's VM do. Each test calls boot() first and stops the
 * harness in finally. The preferences root sits under the per-test temp directory, so each test
 * starts from fresh preferences. Extra is a minimal kernlet that the kernlet commands install by
 * class name, and its static last field gives the test the instance the server created.
 */
package com.obnefen.eas.management.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.threadpool.ThreadPoolKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server booted with the ManagementKernlet, managed through its MBean server the way the tools
 * inside the server's VM do it (Main.execute with the MBean server).
 */
class ManagementKernletTest
{
	/**
	 * Runs once when the class loads, so both settings are in place before the first boot.
	 */
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		Category.getInstance("com.obnefen.eas.cmdlinedrivers").setLevel(Level.INFO);
	}

	/**
	 * The server builds this kernlet by class name, so its constructor records each new instance
	 * in last for the test to inspect.
	 */
	public static class Extra extends AbstractKernlet
	{
		/**
		 * Each construction overwrites last, so after a reinstall it points to the replacement
		 * instance.
		 */
		static Extra last;

		String color;

		public Extra()
		{
			last = this;
		}

		/**
		 * The value comes from the kernlet's preference node, where install's -property puts it.
		 * It is null when unset.
		 */
		public void configure(ObnefenPreferences prefs)
		{
			color = prefs.get("color", null);
		}
	}

	@TempDir
	File domainDir;

	ServerHarness harness;
	MBeanServer mbeanServer;
	String out;

	/**
	 * Writes the server's preferences, boots from them, and keeps the ManagementKernlet's MBean
	 * server in mbeanServer for the tests.
	 */
	void boot() throws Exception
	{
		// These are set before systemRoot() is first used below, so the server's preferences are
		// stored under this test's temp directory.
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		// The path domains/d1/servers/s1 matches the domain and server names passed to boot.
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/ThreadPool").put("kernlet.classname", ThreadPoolKernlet.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", ManagementKernlet.class.getName());
		harness = ServerHarness.boot(domainDir, "d1", "s1");
		ManagementKernlet kernlet = null;
		// All children are scanned and the last ManagementKernlet found is used.
		for (Iterator i = harness.kernel().iterator(); i.hasNext();)
		{
			Object child = i.next();
			if (child instanceof ManagementKernlet)
			{
				kernlet = (ManagementKernlet) child;
			}
		}
		J2EEManagementService service = (J2EEManagementService) harness.kernel().getService(
				kernlet, this, J2EEManagementService.class, null, kernlet);
		mbeanServer = service.getMBeanServer();
	}

	/**
	 * Returns Main.execute's exit code: 0 on success, and 1 in the failure cases these tests
	 * check. Standard output is kept in out for assertions and messages, and error output is
	 * thrown away.
	 */
	int eas(String[] args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(new StringWriter(), true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void registersTheDomainServerAndJVMManagedObjects() throws Exception
	{
		boot();
		try
		{
			// The MBean server's default domain is the domain name d1.
			assertEquals("d1", mbeanServer.getDefaultDomain());
			String[] servers = (String[]) mbeanServer.invoke(new ObjectName("d1:j2eeType=J2EEDomain,name=d1"),
					"getServers", new Object[0], new String[0]);
			assertEquals(Arrays.asList("d1:j2eeType=J2EEServer,name=s1"), Arrays.asList(servers));
			// Exactly one JVM managed object must sit under server s1.
			assertEquals(1, mbeanServer.queryNames(new ObjectName("d1:j2eeType=JVM,J2EEServer=s1,*"), null).size());
		}
		finally
		{
			harness.stop();
		}
	}

	@Test
	void serverWaitReturnsOnceTheServerIsStarted() throws Exception
	{
		boot();
		try
		{
			assertEquals(0, eas(new String[] { "server", "wait" }), out);
			assertTrue(out.contains("Server is started"), out);
		}
		finally
		{
			harness.stop();
		}
	}

	@Test
	void kernletInstallListReinstallAndUninstall() throws Exception
	{
		boot();
		try
		{
			assertEquals(0, eas(new String[] { "kernlet", "install", "-property", "color=blue", "Extra",
					Extra.class.getName() }), out);
			// Install starts the new kernlet at once, already configured from -property.
			assertEquals(Kernlet.STATE_STARTED, Extra.last.getState());
			assertEquals("blue", Extra.last.color);
			assertTrue(harness.kernel().contains(Extra.last));
			ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
			// The property is also stored under the kernlet's preference node, so it outlives the
			// instance.
			assertEquals("blue", kernlets.node("Extra").get("color", null));

			assertEquals(0, eas(new String[] { "kernlet", "list" }), out);
			// The list prints each kernlet name indented by two spaces, on a line of its own.
			assertTrue(out.contains("  Extra\n") && out.contains("  ManagementKernlet\n"), out);

			// The first instance is kept so the test can check that reinstall destroys it.
			Extra first = Extra.last;
			// Installing a name that is already taken fails with exit code 1 and leaves the
			// kernlet in place.
			assertEquals(1, eas(new String[] { "kernlet", "install", "Extra", Extra.class.getName() }), out);
			assertTrue(out.contains("Kernlet Extra is already installed"), out);
			// Reinstall destroys the old instance and creates a new one, configured with the new
			// property value.
			assertEquals(0, eas(new String[] { "kernlet", "reinstall", "-property", "color=red", "Extra",
					Extra.class.getName() }), out);
			assertEquals(Kernlet.STATE_DESTROYED, first.getState());
			assertEquals("red", Extra.last.color);

			assertEquals(0, eas(new String[] { "kernlet", "uninstall", "Extra" }), out);
			assertEquals(Kernlet.STATE_DESTROYED, Extra.last.getState());
			assertFalse(harness.kernel().contains(Extra.last));
			// Uninstall also deletes the kernlet's preference node.
			assertFalse(kernlets.nodeExists("Extra"));

			// A second uninstall finds nothing and fails with exit code 1.
			assertEquals(1, eas(new String[] { "kernlet", "uninstall", "Extra" }), out);
			assertTrue(out.contains("No kernlet Extra is installed"), out);
		}
		finally
		{
			harness.stop();
		}
	}

	@Test
	void aWrongObjectNameIsReportedAsAnError() throws Exception
	{
		boot();
		try
		{
			// An unknown system name gives exit code 1 and a message, not an exception.
			assertEquals(1, eas(new String[] { "system", "start", "nosuch" }), out);
			assertTrue(out.contains("System name \"nosuch\" does not exist"), out);
		}
		finally
		{
			harness.stop();
		}
	}

	@Test
	void serverStopShutsTheServerDown() throws Exception
	{
		boot();
		try
		{
			// The command may return before shutdown ends, so the state is polled up to 100 times
			// at 100 ms, about 10 s.
			assertEquals(0, eas(new String[] { "server", "stop" }), out);
			for (int i = 0; i < 100 && harness.kernel().getState() != Kernlet.STATE_DESTROYED; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(Kernlet.STATE_DESTROYED, harness.kernel().getState());
		}
		finally
		{
			harness.stop();
		}
	}
}
