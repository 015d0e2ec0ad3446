/*
 * Boots a freshly created domain's server with the kernlets it names and switches the default
 * locale to German. It then takes a system dump and checks two things: the dump text holds its
 * deployment-interface element, and the locale is still German afterwards.
 */
package com.obnefen.eas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The system dump (the kernel MBean's getSystemDump) of a booted created domain's server.
 */
class SystemDumperTest
{
	@TempDir
	File tmp;

	@Test
	void aDumpLeavesTheDefaultLocaleAsItWas() throws Exception
	{
		ServerHarness harness = ServerHarness.boot(ServerHarness.createDomain(tmp, "d1", "s1"), "d1", "s1", "ThreadPool", "ManagementKernlet");
		Locale locale = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.GERMAN);
			String dump = new SystemDumper(harness.kernel()).dump(null);
			assertTrue(dump.contains("<obnefen-deployment-interface"), dump);
			assertEquals(Locale.GERMAN, Locale.getDefault());
		}
		finally
		{
			// Puts the JVM's locale back for later tests, whatever the assertions did.
			Locale.setDefault(locale);
			harness.stop();
		}
	}
}
