/*
 * Tests the statistics kernlet in two ways. A unit check covers RingBuffer's size edge cases. A
 * second test boots a created domain with the kernlets named ThreadPool, ManagementKernlet and
 * StatisticsKernlet, switches sampling on through the Statistics managed object, and polls until
 * JVM and thread-pool samples appear.
 */
package com.obnefen.eas.management3.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.management3.kernlet.stats.JVMStat;
import com.obnefen.eas.management3.kernlet.stats.ThreadPoolStat;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The statistics kernlet of a created domain, switched on and read through its managed object.
 */
class StatisticsKernletTest
{
	@TempDir
	File tmp;

	/**
	 * A history of 0 keeps no samples; shrinking below zero empties the buffer.
	 */
	@Test
	void ringBufferOfNoHistoryKeepsNoSamples()
	{
		// With capacity 0, add stores nothing.
		RingBuffer buffer = new RingBuffer(0);
		buffer.add("sample");
		assertEquals(0, buffer.getNrOfObjectsInBuffer());
		// The buffer grows to 2 and holds one sample, and the negative size then drops it, leaving
		// a count of 0.
		buffer.changeSize(2);
		buffer.add("sample");
		buffer.changeSize(-1);
		assertEquals(0, buffer.getNrOfObjectsInBuffer());
	}

	@Test
	void samplesAreTakenOnceEnabledAndReadableThroughJMX() throws Exception
	{
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "StatisticsKernlet");
		try
		{
			// Any kernel child will do as the requester, since only the management service's MBean
			// server is needed.
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			ObjectName name = new ObjectName("d1:j2eeType=Statistics,name=StatisticsKernlet,J2EEServer=s1");
			// The created domain enables no category.
			assertEquals(null, mbeanServer.invoke(name, "getJVMStatistics", new Object[0], new String[0]));

			// enableAll(1, 3) creates a single configuration named "all". After it the test
			// expects no more than 3 JVM samples to be kept.
			mbeanServer.invoke(name, "enableAll", new Object[] { Integer.valueOf(1), Integer.valueOf(3) },
					new String[] { "int", "int" });
			List configurations = (List) mbeanServer.invoke(name, "getConfigurations", new Object[0], new String[0]);
			assertEquals(1, configurations.size());
			assertEquals("all", ((StatsConfigDescription) configurations.get(0)).getName());

			List jvm = null;
			List pool = null;
			// Polls up to 100 times at 100 ms, about 10 s, until there is more than one JVM sample
			// and at least one sample for DefaultThreadPool.
			for (int i = 0; i < 100; i++)
			{
				Thread.sleep(100);
				jvm = (List) mbeanServer.invoke(name, "getJVMStatistics", new Object[0], new String[0]);
				pool = (List) mbeanServer.invoke(name, "getThreadpoolStatistics", new Object[] { "DefaultThreadPool" },
						new String[] { "java.lang.String" });
				if (jvm.size() > 1 && pool != null && pool.size() > 0)
				{
					break;
				}
			}
			// More than one sample shows that sampling repeats, and the upper bound is the 3 given
			// to enableAll.
			assertTrue(jvm.size() > 1 && jvm.size() <= 3, "" + jvm);
			// The last list element is the one whose values are checked.
			JVMStat sample = (JVMStat) jvm.get(jvm.size() - 1);
			assertTrue(sample.getHeapSize() > 0 && sample.getUpTime() > 0, "" + sample);
			assertFalse(pool.isEmpty());
			assertTrue(((ThreadPoolStat) pool.get(0)).getMaxThreads() > 0);
		}
		finally
		{
			harness.stop();
		}
	}
}
