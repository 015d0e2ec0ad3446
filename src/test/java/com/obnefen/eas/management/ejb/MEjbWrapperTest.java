package com.obnefen.eas.management.ejb;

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
 * MEjbWrapper's main, in a VM of its own, shuts down server "ctsserver" of domain "ctsdomain"
 * through the management EJB (jsr77, ejb/mgmt/MEJB) over IIOP, naming at iiop://localhost:2121.
 */
class MEjbWrapperTest
{
	@TempDir
	File tmp;

	@Test
	void mainShutsTheServerDownThroughTheManagementEJB() throws Exception
	{
		String serverPort = System.getProperty("obnefen.server.port");
		System.setProperty("obnefen.server.port", "2121");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		ServerHarness server = null;
		try
		{
			server = ServerHarness.boot(ServerHarness.createDomain(tmp, "ctsdomain", "ctsserver"), "ctsdomain", "ctsserver");
			// The client VM has the server's classes (lib/api.jar names them) and the ORB and
			// RMI-IIOP classes of the install's config/default.properties.
			List<String> command = new ArrayList<String>();
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			String[] keys = { "org.omg.CORBA.ORBClass", "org.omg.CORBA.ORBSingletonClass", "javax.rmi.CORBA.UtilClass",
					"javax.rmi.CORBA.StubClass", "javax.rmi.CORBA.PortableRemoteObjectClass", "obnefen.corba.portingClass" };
			for (int i = 0; i < keys.length; i++)
			{
				command.add("-D" + keys[i] + "=" + System.getProperty(keys[i]));
			}
			command.add("-cp");
			command.add(new File(System.getProperty("obnefen.install.dir"), "lib/api.jar").getPath());
			command.add(MEjbWrapper.class.getName());
			File out = new File(tmp, "out.txt");
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
			if (!p.waitFor(120, TimeUnit.SECONDS))
			{
				p.destroyForcibly().waitFor();
			}
			assertEquals(0, p.exitValue(), new String(Files.readAllBytes(out.toPath()), "UTF-8"));
			for (int i = 0; i < 100 && server.kernel().getState() != Kernlet.STATE_DESTROYED; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(Kernlet.STATE_DESTROYED, server.kernel().getState());
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
			if (serverPort == null)
			{
				System.clearProperty("obnefen.server.port");
			}
			else
			{
				System.setProperty("obnefen.server.port", serverPort);
			}
		}
	}
}
