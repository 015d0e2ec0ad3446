/*
 * Tests the file-system-backed preferences. The manager is pointed at a directory by a system
 * property plus a root directory, and the tests write nodes through it. They then read the nodes
 * back through a new root or through an export and import. They also show that the factory
 * property is checked again on each systemRoot call. All tests share one system property and the
 * static root directory, so useRoot must run before the manager is used.
 */
package com.obnefen.eas.util.prefs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemBasedObnefenPreferencesTest
{
	@TempDir
	File tmp;

	/**
	 * Both settings must be made before systemRoot is called. The property selects the file-based
	 * factory, and setSystemRootDir tells that factory where its tree lives.
	 */
	private ObnefenPreferences useRoot(File dir)
	{
		System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(dir);
		return ObnefenPreferencesManager.systemRoot();
	}

	@Test
	void storedNodesAreReadBackByANewRoot() throws Exception
	{
		File dir = new File(tmp, "systemPrefs");
		ObnefenPreferences kernlets = useRoot(dir).node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
		kernlets.node("EJB Timer").put("kernlet.classname", "com.obnefen.eas.ejbtimer.EjbTimerKernlet");
		// A single slash path creates the intermediate nodes SystemManager and kernlets. That is
		// why SystemManager is the only new child under kernlets besides "EJB Timer".
		kernlets.node("SystemManager/kernlets/public").put("runLevel", "8");
		kernlets.node("Old").put("a", "b");
		// A node that was written and then removed must not be read back from disk. The nodeExists
		// check below confirms this.
		kernlets.node("Old").removeNode();

		// A root built directly, with no parent, an empty name and the same directory, has to find
		// the earlier data on disk rather than in the manager's node objects.
		ObnefenPreferences reread = new FileSystemBasedObnefenPreferences(null, "", dir)
				.node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
		String[] names = reread.childrenNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "EJB Timer", "SystemManager" }, names);
		assertEquals("com.obnefen.eas.ejbtimer.EjbTimerKernlet", reread.node("EJB Timer").get("kernlet.classname", null));
		// The value was stored as the string "8" and is read back as an int. The default of 10
		// would only appear if the key were missing.
		assertEquals(8, reread.node("SystemManager/kernlets/public").getInt("runLevel", 10));
		assertFalse(reread.nodeExists("Old"));
		// Each node becomes a directory under the root, and the space in "EJB Timer" is kept as
		// is.
		assertTrue(new File(dir, "com.obnefen.eas/domains/d1/servers/s1/kernlets/EJB Timer").isDirectory());
	}

	@Test
	void exportedSubtreeIsImportedBackInPlace() throws Exception
	{
		ObnefenPreferences domains = useRoot(new File(tmp, "systemPrefs")).node("com.obnefen.eas/domains");
		ObnefenPreferences server = domains.node("d1/servers/s1");
		server.put("servername", "s1");
		// The value contains <, & and quotes, so the export has to escape them and the import has
		// to restore them unchanged.
		server.node("kernlets/EJB Timer").put("description", "<timers> & \"more\"");
		domains.node("d2").put("kept", "yes");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		domains.node("d1").exportSubtree(out);
		domains.node("d1").removeNode();
		assertFalse(domains.nodeExists("d1"));

		// The import puts the nodes back at the absolute path they had when exported, not under
		// the node the stream came from.
		ObnefenPreferencesManager.importPreferences(new ByteArrayInputStream(out.toByteArray()));

		assertEquals("s1", domains.node("d1/servers/s1").get("servername", null));
		assertEquals("<timers> & \"more\"", domains.node("d1/servers/s1/kernlets/EJB Timer").get("description", null));
		assertEquals("yes", domains.node("d2").get("kept", null));
		// "servername" belonged to d1/servers/s1. This checks that the import did not put it on d1
		// itself.
		assertNull(domains.node("d1").get("servername", null));
	}

	@Test
	void factoryFollowsTheSystemProperty()
	{
		useRoot(new File(tmp, "systemPrefs"));
		assertTrue(ObnefenPreferencesManager.systemRoot() instanceof FileSystemBasedObnefenPreferences);
		// Changing the property while the program runs changes the type systemRoot returns, so the
		// factory is chosen again on each call.
		System.setProperty("obnefen.prefs.factory", MemoryBasedObnefenPreferencesFactory.class.getName());
		assertTrue(ObnefenPreferencesManager.systemRoot() instanceof MemoryBasedObnefenPreferences);
		// The property is cleared so that later tests in this VM get the default factory.
		System.clearProperty("obnefen.prefs.factory");
	}
}
