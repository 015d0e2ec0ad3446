package com.obnefen.eas.toolcommands.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.management.kernlet.ManagementKernlet;
import com.obnefen.eas.threadpool.ThreadPoolKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cluster create/list/remove against a booted server's MBean server, as the tools inside the
 * server's VM run them.
 */
class ClusterCommandsTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File domainDir;

	MBeanServer mbeanServer;
	String out;

	int eas(String[] args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(new StringWriter(), true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void clusterCreateListAndRemoveChangeTheDomainsClusters() throws Exception
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		server.node("kernlets/ThreadPool").put("kernlet.classname", ThreadPoolKernlet.class.getName());
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", ManagementKernlet.class.getName());
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			ManagementKernlet kernlet = null;
			for (Iterator i = harness.kernel().iterator(); i.hasNext();)
			{
				Object child = i.next();
				if (child instanceof ManagementKernlet)
					kernlet = (ManagementKernlet) child;
			}
			mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			ObnefenPreferences clusters = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/clusters");

			assertEquals(0, eas(new String[] { "cluster", "create", "-rep-level", "2", "default", "c1" }), out);
			assertEquals("default", clusters.node("c1").get("systemContainerName", null));
			assertEquals(2, clusters.node("c1").getInt("replicationLevel", 0));
			assertEquals("default", mbeanServer.getAttribute(new ObjectName("d1:j2eeType=Cluster,name=c1"), "SystemContainerName"));

			assertEquals(0, eas(new String[] { "cluster", "list" }), out);
			assertTrue(out.contains("  c1\n"), out);

			assertEquals(0, eas(new String[] { "cluster", "remove", "c1" }), out);
			assertFalse(clusters.nodeExists("c1"));
			assertEquals(0, eas(new String[] { "cluster", "list" }), out);
			assertTrue(out.contains("There are no clusters in domain: d1"), out);
		}
		finally
		{
			harness.stop();
		}
	}
}
