/*
 * Writes a node manager XML file into a temp directory, syncs one ConfigurationManager on it
 * twice, and checks the instance names and each ServerInstance's configuration after each sync.
 */
package com.obnefen.eas.nodemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instance map follows the configuration file: invalid instances are skipped, a known
 * instance keeps its object, a removed one is dropped.
 */
class ConfigurationManagerTest
{
	@TempDir
	File tmp;

	@Test
	void followsTheConfigurationFile() throws Exception
	{
		File file = new File(tmp, "nodemanager.xml");
		// Instance b has no obnefen-domain-dir, so it is the one skipped and two names remain.
		Files.write(file.toPath(), ("<nodemanager>"
				+ "<instance><name>a</name><obnefen-domain-dir>/d</obnefen-domain-dir></instance>"
				+ "<instance><name>b</name></instance>"
				+ "<instance><name>c</name><obnefen-domain-dir>/d</obnefen-domain-dir></instance>"
				+ "</nodemanager>").getBytes());
		ConfigurationManager manager = new ConfigurationManager(file);
		manager.sync();
		assertEquals(2, manager.getInstancesNames().length);
		ServerInstance a = manager.get("a");
		// The command is built from the domain dir: "/d" plus "/bin/obnefen".
		assertEquals("/d/bin/obnefen", a.getServerConfiguration().getEasCommand());

		Files.write(file.toPath(), ("<nodemanager>"
				+ "<instance><name>a</name><obnefen-domain-dir>/e</obnefen-domain-dir><server>s</server></instance>"
				+ "</nodemanager>").getBytes());
		// Moves the modification time forward so the rewritten file reads as changed by its
		// timestamp.
		file.setLastModified(file.lastModified() + 2000);
		manager.sync();
		assertArrayEquals(new String[] { "a" }, manager.getInstancesNames());
		// The known instance keeps the same object, and its configuration is updated in place to
		// the new domain dir and server.
		assertSame(a, manager.get("a"));
		assertEquals("/e", a.getServerConfiguration().getDomainDir());
		assertEquals("s", a.getServerConfiguration().getServer());
	}
}
