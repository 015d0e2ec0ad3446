package com.obnefen.eas.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.ThreadPool;

import java.io.File;
import java.util.Arrays;

import javax.management.InstanceAlreadyExistsException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadPoolKernletTest
{
	@TempDir
	File domainDir;

	ThreadPool pool(ServerHarness harness, String name) throws Exception
	{
		return (ThreadPool) harness.kernel().getService(harness.kernel(), this, ThreadPoolService.class, name, harness.kernel());
	}

	@Test
	void servesTheConfiguredPoolsAndCreatesAndRemovesPools() throws Exception
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
		ObnefenPreferences kernlet = server.node("kernlets/ThreadPool");
		kernlet.put("kernlet.classname", ThreadPoolKernlet.class.getName());
		kernlet.node("threadpools/DefaultThreadPool").put("name", "DefaultThreadPool");
		kernlet.node("threadpools/DefaultCORBAThreadPool").put("name", "DefaultCORBAThreadPool");
		kernlet.node("threadpools/DefaultCORBAThreadPool").put("maxThreadCount", "50");

		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			assertEquals(50, pool(harness, "DefaultCORBAThreadPool").getMaxThreadCount());
			assertSame(pool(harness, "DefaultThreadPool"), pool(harness, null));
			assertEquals(ThreadPoolMO.DEFAULT_MAX_THREAD_COUNT, pool(harness, null).getMaxThreadCount());

			ThreadPoolResourceMO resource = ((ThreadPoolKernlet) harness.kernel().iterator().next()).tpResourceMo;
			resource.createThreadPool("Batch", "for batch jobs", 7);
			assertEquals(7, pool(harness, "Batch").getMaxThreadCount());
			assertEquals("7", kernlet.node("threadpools/Batch").get("maxThreadCount", null));
			assertThrows(InstanceAlreadyExistsException.class, () -> resource.createThreadPool("Batch", null, 0));

			ThreadPoolMO batch = ((ThreadPoolKernlet) harness.kernel().iterator().next()).service.getThreadPoolMO("Batch");
			batch.setMaxThreadCount(3);
			assertEquals("3", kernlet.node("threadpools/Batch").get("maxThreadCount", null));
			batch.remove();
			assertFalse(Arrays.asList(resource.getThreadPoolNames()).contains("Batch"));
			assertFalse(kernlet.nodeExists("threadpools/Batch"));
			assertTrue(Arrays.asList(resource.getThreadPoolNames()).contains("DefaultThreadPool"));
		}
		finally
		{
			harness.stop();
		}
	}
}
