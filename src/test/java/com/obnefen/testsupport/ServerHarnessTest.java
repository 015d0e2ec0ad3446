package com.obnefen.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.kernlet.Kernlet;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerHarnessTest
{
	@TempDir
	File domainDir;

	public static class Probe extends AbstractKernlet
	{
		static Probe last;

		public Probe()
		{
			last = this;
		}

		public void configure(ObnefenPreferences prefs)
		{
			setName(prefs.name());
		}
	}

	@Test
	void bootsTheServerKernletsAndSkipsThoseNotInTheBuild() throws Exception
	{
		// The server node as CreateDomainCommand.createServerPreferences writes it.
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.put("servername", "s1");
		server.put("domainname", "d1");
		server.node("kernlets/EJB Timer").put("kernlet.classname", Probe.class.getName());
		server.node("kernlets/Missing").put("kernlet.classname", "com.obnefen.testsupport.NotInTheBuild");

		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		assertEquals(Kernlet.STATE_STARTED, Probe.last.getState());
		assertTrue(harness.kernel().contains(Probe.last));
		assertEquals(Arrays.asList("Missing: com.obnefen.testsupport.NotInTheBuild is not in the build"), harness.skipped());
		assertEquals("s1", System.getProperty("obnefen.server.name"));

		harness.stop();
		assertEquals(Kernlet.STATE_DESTROYED, Probe.last.getState());
	}
}
