package com.obnefen.eas.management.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.management.servermodel.JTAStatsImpl;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.HttpBasedManagementProxy;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.Management;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MEjbWrapper's main, in a VM of its own, shuts down server "ctsserver" of domain "ctsdomain"
 * through the management EJB (jsr77, ejb/mgmt/MEJB) over IIOP, naming at iiop://localhost:2121;
 * before that, a client VM reads the JTA statistics over IIOP and over HTTP (/mejb/invoke).
 */
class MEjbWrapperTest
{
	@TempDir
	File tmp;

	/** Prints the JTA statistics of args[0] read through the management EJB (IIOP) and /mejb/invoke on port args[1]. */
	public static class JTAStatsClient
	{
		public static void main(String[] args) throws Exception
		{
			ObjectName name = new ObjectName(args[0]);
			Management[] paths = { new MEjbWrapper("administrator", "default", "PASSWORD_PLACEHOLDER"),
					new HttpBasedManagementProxy("127.0.0.1", Integer.parseInt(args[1]), "administrator", "PASSWORD_PLACEHOLDER") };
			for (int i = 0; i < paths.length; i++)
			{
				JTAStatsImpl stats = (JTAStatsImpl) paths[i].invoke(name, "getStats", new Object[0], new String[0]);
				System.out.println("stats " + stats.getActiveCount().getCount() + " " + stats.getCommittedCount().getCount()
						+ " " + stats.getRolledbackCount().getCount());
			}
		}
	}

	/** Runs main of the class in a VM of its own with the server's classes, at most 120 s; returns what it printed. */
	String client(Class main, String... args) throws Exception
	{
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
		command.add(new File(System.getProperty("obnefen.install.dir"), "lib/api.jar").getPath() + File.pathSeparator
				+ new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
		command.add(main.getName());
		command.addAll(List.of(args));
		File out = new File(tmp, "out.txt");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		p.getOutputStream().close();
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor();
		}
		String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(0, p.exitValue(), printed);
		return printed;
	}

	@Test
	void mainShutsTheServerDownThroughTheManagementEJB() throws Exception
	{
		String serverPort = System.getProperty("obnefen.server.port");
		System.setProperty("obnefen.server.port", "2121");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		ServerHarness server = null;
		try
		{
			// the password MEjbWrapper gives, as domain create -define administrator.password=...
			System.setProperty("administrator.password", "PASSWORD_PLACEHOLDER");
			File domain = ServerHarness.createDomain(tmp, "ctsdomain", "ctsserver");
			System.clearProperty("administrator.password");
			server = ServerHarness.boot(domain, "ctsdomain", "ctsserver");
			// The JTA statistics follow the server's transactions: one committed, one rolled back, one active.
			Kernlet k = (Kernlet) server.kernel().iterator().next();
			TransactionManager tm = (TransactionManager) server.kernel().getService(k, k, TransactionManager.class, null, k);
			MBeanServer mbeanServer = ((J2EEManagementService) server.kernel().getService(k, k, J2EEManagementService.class,
					null, k)).getMBeanServer();
			ObjectName jta = mbeanServer.queryNames(new ObjectName("ctsdomain:j2eeType=JTAResource,*"), null).iterator().next();
			JTAStatsImpl stats = (JTAStatsImpl) mbeanServer.getAttribute(jta, "Stats");
			long active = stats.getActiveCount().getCount();
			long committed = stats.getCommittedCount().getCount();
			long rolledback = stats.getRolledbackCount().getCount();
			tm.begin();
			tm.commit();
			tm.begin();
			tm.rollback();
			tm.begin();
			tm.suspend();
			String port = ObnefenPreferencesManager.systemRoot().node(
					"com.obnefen.eas/domains/ctsdomain/servers/ctsserver/kernlets/HTTP/endpoints/JSR77_ENDPOINT").get("httpPort", null);
			String printed = client(JTAStatsClient.class, jta.toString(), port);
			// The management EJB's call runs in a transaction of its own: active while it answers
			// over IIOP, committed when the HTTP path asks.
			assertTrue(printed.contains("stats " + (active + 2) + " " + (committed + 1) + " " + (rolledback + 1) + "\nstats "
					+ (active + 1) + " " + (committed + 2) + " " + (rolledback + 1) + "\n"), printed);

			client(MEjbWrapper.class);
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
