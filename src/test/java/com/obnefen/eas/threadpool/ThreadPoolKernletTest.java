/*
 * Boots a server whose preferences configure a ThreadPool kernlet with two pools, plus a
 * management kernlet. It checks the pools the kernlet serves by name and the default pool served
 * for a null name. It then runs the threadpool create and remove commands through the command-line
 * driver against the server's MBeanServer, and checks each change in the served pools, the stored
 * preferences and the registered MBean.
 */
package com.obnefen.eas.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.management.kernlet.ManagementKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.ThreadPool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadPoolKernletTest
{
	/**
	 * Set while the test class is initialised, before any test boots the server.
	 */
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File domainDir;

	/**
	 * Found after boot and used by pool as the requester, so pool may only be called once this is
	 * set.
	 */
	ThreadPoolKernlet kernlet;

	ThreadPool pool(ServerHarness harness, String name) throws Exception
	{
		return (ThreadPool) harness.kernel().getService(kernlet, this, ThreadPoolService.class, name, kernlet);
	}

	@Test
	void servesTheConfiguredPoolsAndThePoolsThreadpoolCreateAddsAndRemoveRemoves() throws Exception
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		ObnefenPreferences node = server.node("kernlets/ThreadPool");
		node.put("kernlet.classname", ThreadPoolKernlet.class.getName());
		// The default pool gets no maxThreadCount, so it keeps ThreadPoolMO's default, while the
		// CORBA pool gets 50.
		node.node("threadpools/DefaultThreadPool").put("name", "DefaultThreadPool");
		node.node("threadpools/DefaultCORBAThreadPool").put("name", "DefaultCORBAThreadPool");
		node.node("threadpools/DefaultCORBAThreadPool").put("maxThreadCount", "50");
		server.node("kernlets/ManagementKernlet").put("kernlet.classname", ManagementKernlet.class.getName());

		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			for (Iterator i = harness.kernel().iterator(); i.hasNext();)
			{
				Object child = i.next();
				if (child instanceof ThreadPoolKernlet)
				{
					kernlet = (ThreadPoolKernlet) child;
				}
			}
			assertEquals(50, pool(harness, "DefaultCORBAThreadPool").getMaxThreadCount());
			// A null name yields the very object served as DefaultThreadPool.
			assertSame(pool(harness, "DefaultThreadPool"), pool(harness, null));
			assertEquals(ThreadPoolMO.DEFAULT_MAX_THREAD_COUNT, pool(harness, null).getMaxThreadCount());

			MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(
					kernlet, this, J2EEManagementService.class, null, kernlet)).getMBeanServer();
			StringWriter out = new StringWriter();
			// Both output streams go to one writer, whose text becomes the failure message if the
			// command does not return 0.
			assertEquals(0, Main.execute(new String[] { "threadpool", "create", "-maxthreadcount", "7", "-description", "batch jobs", "Batch" },
					mbeanServer, new PrintWriter(out, true), new PrintWriter(out, true)), out.toString());
			assertEquals(7, pool(harness, "Batch").getMaxThreadCount());
			// The command also stores the pool: its maximum is kept as the string "7" in the
			// kernlet's preferences.
			assertEquals("7", node.node("threadpools/Batch").get("maxThreadCount", null));
			// The pool's MBean name combines the domain d1, the server s1 and the pool name.
			ObjectName batch = new ObjectName("d1:j2eeType=ThreadPool,ThreadPoolResource=ThreadPool,name=Batch,J2EEServer=s1");
			assertEquals("batch jobs", mbeanServer.getAttribute(batch, "Description"));

			assertEquals(0, Main.execute(new String[] { "threadpool", "remove", "Batch" },
					mbeanServer, new PrintWriter(out, true), new PrintWriter(out, true)), out.toString());
			// Removal both unregisters the MBean and deletes the preference node.
			assertFalse(mbeanServer.isRegistered(batch));
			assertFalse(node.nodeExists("threadpools/Batch"));
		}
		finally
		{
			harness.stop();
		}
	}
}
