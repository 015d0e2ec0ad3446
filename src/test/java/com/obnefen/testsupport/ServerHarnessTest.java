/*
 * Checks that ServerHarness can create a domain on disk and boot a chosen set of kernlets from it.
 * The test reads the kernlet preference nodes that the created domain registers, then adds two
 * more: the local Probe class and a class name that cannot be loaded. It boots four names and
 * expects the unloadable one to be reported by skipped(), while the other three reach
 * STATE_STARTED. Probe keeps its latest instance in a static field, so the test can find it in the
 * kernel and check that stop() destroyed it.
 */
package com.obnefen.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.kernlet.Kernlet;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerHarnessTest
{
	@TempDir
	File tmp;

	public static class Probe extends AbstractKernlet
	{
		/**
		 * Holds the most recently constructed Probe, which the test looks up in the kernel after
		 * boot and checks again after stop.
		 */
		static Probe last;

		public Probe()
		{
			last = this;
		}

		public void configure(ObnefenPreferences prefs)
		{
			// Names the kernlet after the preference node it was configured from.
			setName(prefs.name());
		}
	}

	@Test
	void bootsTheKernletsOfACreatedDomainAndSkipsThoseNotInTheBuild() throws Exception
	{
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		assertTrue(new File(domainDir, "config/s1/server.properties").isFile());
		ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
		assertEquals("com.obnefen.eas.threadpool.ThreadPoolKernlet", kernlets.node("ThreadPool").get("kernlet.classname", null));
		kernlets.node("Probe").put("kernlet.classname", Probe.class.getName());
		kernlets.node("Missing").put("kernlet.classname", "com.obnefen.testsupport.NotInTheBuild");

		// The ORB can be made once per VM, and test.sh runs every test in one: the whole server is
		// booted by SystemCommandsTest (toolcommands/system).
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "Probe", "Missing");
		try
		{
			assertEquals(Arrays.asList("Missing: com.obnefen.testsupport.NotInTheBuild is not in the build"), harness.skipped());
			// Four names were booted and one was skipped, which leaves three.
			assertEquals(3, harness.kernel().size());
			for (Iterator i = harness.kernel().iterator(); i.hasNext();)
			{
				Kernlet kernlet = (Kernlet) i.next();
				assertEquals(Kernlet.STATE_STARTED, kernlet.getState(), kernlet.toString());
			}
			assertTrue(harness.kernel().contains(Probe.last));
			// server.properties of the created domain is merged into the system properties
			assertEquals("management", System.getProperty("obnefen.kernel.containers"));
		}
		finally
		{
			harness.stop();
		}
		// Checked after the finally block, so stop() has run and has taken the probe through to
		// destroyed.
		assertEquals(Kernlet.STATE_DESTROYED, Probe.last.getState());
	}
}
