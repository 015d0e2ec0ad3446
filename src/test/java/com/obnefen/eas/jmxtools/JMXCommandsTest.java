package com.obnefen.eas.jmxtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JMXCommands' main, in a VM of its own, stops a server through the management EJB (jsr77,
 * ejb/mgmt/MEJB) over IIOP, the server's naming service given as java.naming.provider.url.
 */
class JMXCommandsTest
{
	@TempDir
	File tmp;

	@Test
	void stopServerShutsTheServerDownThroughTheManagementEJB() throws Exception
	{
		System.setProperty("obnefen.local.host", "127.0.0.1");
		ServerHarness server = ServerHarness.boot(ServerHarness.createDomain(tmp, "d1", "s1"), "d1", "s1");
		try
		{
			// The client VM has the server's classes (lib/api.jar names them) and the RMI-IIOP
			// classes of the install's config/default.properties; main sets the ORB classes.
			List<String> command = new ArrayList<String>();
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			String[] keys = { "javax.rmi.CORBA.StubClass", "javax.rmi.CORBA.PortableRemoteObjectClass", "obnefen.corba.portingClass" };
			for (int i = 0; i < keys.length; i++)
			{
				command.add("-D" + keys[i] + "=" + System.getProperty(keys[i]));
			}
			command.add("-Djava.naming.provider.url=iiop://127.0.0.1:" + System.getProperty("obnefen.server.port"));
			command.add("-cp");
			command.add(new File(System.getProperty("obnefen.install.dir"), "lib/api.jar").getPath());
			command.add(JMXCommands.class.getName());
			command.add("stopServer");
			command.add("-domain");
			command.add("d1");
			command.add("-server");
			command.add("s1");
			File out = new File(tmp, "out.txt");
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
			if (!p.waitFor(120, TimeUnit.SECONDS))
			{
				p.destroyForcibly().waitFor();
			}
			for (int i = 0; i < 100 && server.kernel().getState() != Kernlet.STATE_DESTROYED; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(Kernlet.STATE_DESTROYED, server.kernel().getState(), new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		}
		finally
		{
			server.stop();
		}
	}
}
