/*
 * Builds a kernel tree from in-memory preferences and records each lifecycle call of the kernlets
 * in the shared events list. Each kernlet node names its class and its run level, and nesting is
 * expressed by kernlets/ child nodes. The loader must configure every kernlet and nest Container
 * one under Manager. It must then init and start in ascending run level (Pool -2, Manager 5,
 * Container one 9) and stop in the reverse order.
 */
package com.obnefen.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.util.prefs.MemoryBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PreferencesBasedKernelLoaderTest
{
	/**
	 * Static, so every Recorder appends to one list; it is never cleared, so the index checks
	 * below hold only for a single run in this JVM.
	 */
	static final List<String> events = new ArrayList<String>();

	public static class Recorder extends AbstractKernlet
	{
		public void configure(ObnefenPreferences prefs)
		{
			setName(prefs.name());
			// A node without runLevel falls back to LAST_RUNLEVEL.
			setRunLevel(prefs.getInt("runLevel", LAST_RUNLEVEL));
			// The suffix would show that the kernlet already had a bean context when it was
			// configured; the expected events have none.
			events.add("configure " + getName() + (getBeanContext() == null ? "" : " (already added)"));
		}

		protected void doInit() { events.add("init " + getName()); }

		protected void doStart() { events.add("start " + getName()); }

		protected void doStop() { events.add("stop " + getName()); }
	}

	private static ObnefenPreferences kernlet(ObnefenPreferences parent, String name, int runLevel)
	{
		// Kernlets are stored under a kernlets/ child of their parent's node, which is how
		// Container one ends up inside Manager.
		ObnefenPreferences node = parent.node("kernlets/" + name);
		node.put("kernlet.classname", Recorder.class.getName());
		node.put("runLevel", String.valueOf(runLevel));
		return node;
	}

	@Test
	void buildsTheTreeFromPreferencesAndRunsItInRunlevelOrder() throws Exception
	{
		// Chooses the memory-based factory before the system root is first fetched.
		System.setProperty("obnefen.prefs.factory", MemoryBasedObnefenPreferencesFactory.class.getName());
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("loader-test/servers/s1");
		server.put("kernlet.classname", DefaultKernel.class.getName());
		ObnefenPreferences manager = kernlet(server, "Manager", 5);
		kernlet(manager, "Container one", 9);
		kernlet(server, "Pool", -2);

		Kernel kernel = PreferencesBasedKernelLoader.load("loader-test/servers/s1");
		// Only Manager and Pool are direct children; Container one sits inside Manager.
		assertEquals(2, kernel.size());
		for (Object child : kernel.toArray())
		{
			if (((Kernlet) child).getName().equals("Manager"))
			{
				Kernlet container = (Kernlet) ((Kernlet) child).iterator().next();
				assertEquals("Container one", container.getName());
				// The nested kernlet's bean context is its parent kernlet.
				assertSame(child, container.getBeanContext());
			}
		}

		kernel.init();
		kernel.start();
		kernel.stop();

		// Every kernlet is configured before it is added and before anything is initialized.
		assertEquals(Arrays.asList("init Pool", "init Manager", "init Container one",
				"start Pool", "start Manager", "start Container one",
				"stop Container one", "stop Manager", "stop Pool"),
				events.subList(3, events.size()));
		// The order of configuration is not fixed, so the first three events are checked as a set.
		assertTrue(events.subList(0, 3).containsAll(Arrays.asList("configure Manager", "configure Container one", "configure Pool")));
		System.clearProperty("obnefen.prefs.factory");
	}
}
