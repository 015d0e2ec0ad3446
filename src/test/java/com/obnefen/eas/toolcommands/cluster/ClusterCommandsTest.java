package com.obnefen.eas.toolcommands.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernletTest;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * archive clusterdeploy against the booted domain manager's MBean server, as the tools inside the
 * server's VM run them, with a second member of the cluster in a JVM of its own.
 */
class ClusterCommandsTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File domainDir;

	MBeanServer mbeanServer;
	String out;

	int eas(String[] args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(new StringWriter(), true));
		out = stdOut.toString();
		return result;
	}

	/**
	 * Member s2 of the domain at args[0] named args[1], booted in a JVM of its own: prints UP and
	 * runs until its input ends.
	 */
	public static void main(String[] args) throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("obnefen.server.port", String.valueOf(socket.getLocalPort()));
		socket.close();
		ServerHarness harness = ServerHarness.boot(new File(args[0]), args[1], "s2");
		try
		{
			System.out.println("UP");
			System.out.flush();
			while (System.in.read() != -1)
				;
		}
		finally
		{
			harness.stop();
		}
		System.exit(0);
	}

	String get(String domain, String server) throws Exception
	{
		String port = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domain + "/servers/" + server
				+ "/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpPort", null);
		InputStream in = new URL("http://127.0.0.1:" + port + "/hello/index.html").openStream();
		try
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	@Test
	void archiveClusterdeployDeploysToEveryMember() throws Exception
	{
		// The archive's classes see the server's through the system class loader.
		assumeTrue(ClassLoader.getSystemClassLoader().getResource("com/obnefen/eas/api/metamodel/ModelDump.class") != null,
				"the server's classes are not on the VM's class path");
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		File war = new File(domainDir, "hello.war");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(war));
		jar.putNextEntry(new JarEntry("WEB-INF/web.xml"));
		jar.write(("<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">"
				+ "<display-name>hello</display-name></web-app>").getBytes("UTF-8"));
		jar.putNextEntry(new JarEntry("WEB-INF/obnefen-app-conf.xml"));
		jar.write(("<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\""
				+ " \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><web-app><context-root>hello</context-root>"
				+ "<endpoint>DEFAULT_ENDPOINT</endpoint></web-app></obnefen-app-conf>").getBytes("UTF-8"));
		jar.putNextEntry(new JarEntry("index.html"));
		jar.write("hello".getBytes("UTF-8"));
		jar.close();

		// s1, the domain manager, and s2 on ports of their own; the server bus on loopback
		String domain = "d" + System.currentTimeMillis();
		File dir = ServerHarness.createDomain(domainDir, domain, "s1");
		Properties ports = new Properties(System.getProperties());
		String[] keys = { "httpendpoint.default.http.port", "httpendpoint.default.https.port", "httpendpoint.console.http.port",
				"httpendpoint.jsr77.http.port", "embeddeddb.port" };
		for (int i = 0; i < keys.length; i++)
		{
			ServerSocket socket = new ServerSocket(0);
			ports.setProperty(keys[i], String.valueOf(socket.getLocalPort()));
			socket.close();
		}
		ports.setProperty("httpendpoint.console.https.port", ports.getProperty("httpendpoint.default.https.port"));
		DomainCreateTool.addServerToDomainFromCmdLine(domainDir.getPath(), domain, "s2", ports);
		ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domain + "/servers/s2/kernlets/JDBCPool/poolDef/dataSources/InternalDB/dataSourceProperties")
				.put("url", "jdbc:hsqldb:hsql://127.0.0.1:" + ports.getProperty("embeddeddb.port"));
		for (int i = 1; i <= 2; i++)
		{
			File config = new File(dir, "config/s" + i);
			config.mkdirs();
			Files.write(new File(config, "jgroups.conf").toPath(), ServerBusKernletTest.STACK.getBytes("UTF-8"));
		}

		ServerHarness harness = ServerHarness.boot(dir, domain, "s1");
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.security.manager=allow",
				"-Djava.net.preferIPv4Stack=true", "-Dobnefen.local.host=127.0.0.1", "-Dobnefen.install.dir=" + System.getProperty("obnefen.install.dir"),
				"-cp", System.getProperty("java.class.path"), ClusterCommandsTest.class.getName(), dir.getPath(), domain)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try
		{
			BufferedReader childOut = new BufferedReader(new InputStreamReader(child.getInputStream()));
			String line;
			while ((line = childOut.readLine()) != null && !line.equals("UP"))
				;
			assertEquals("UP", line);
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			// s2 registers its managed objects with the domain manager once it finds it on the bus
			ObjectName s2 = new ObjectName(domain + ":j2eeType=J2EESystemContainer,J2EEServer=s2,name=default");
			for (int n = 0; n < 300 && !mbeanServer.isRegistered(s2); n++)
				Thread.sleep(100);
			assertTrue(mbeanServer.isRegistered(s2), "s2 has not registered with the domain manager");

			assertEquals(0, eas(new String[] { "cluster", "create", "default", "c1" }), out);
			assertEquals(0, eas(new String[] { "archive", "clusterdeploy", "c1", war.getPath() }), out);
			assertEquals("hello", get(domain, "s1"));
			assertEquals("hello", get(domain, "s2"));
		}
		finally
		{
			child.getOutputStream().close();
			if (!child.waitFor(30, TimeUnit.SECONDS))
				child.destroyForcibly();
			harness.stop();
		}
	}
}
