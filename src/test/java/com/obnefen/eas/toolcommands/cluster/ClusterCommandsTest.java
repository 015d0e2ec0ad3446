package com.obnefen.eas.toolcommands.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obnefen.eas.domainmanager.createtool.CreateDomainCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernletTest;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A domain made as "domain create -type cluster" does, with s1, the domain manager, and s2, each
 * booted in a JVM of its own; the commands run as the domain's bin/obnefen processes over HTTP at
 * s1's JSR77 endpoint.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterCommandsTest
{
	@TempDir
	static File domainDir;

	static String domain = "d" + System.currentTimeMillis();
	static File dir;
	static File war;
	static String jsr77;
	static Process s1;
	static Process s2;
	/** The UP line of the member booted last. */
	static String up;
	static String out;

	/**
	 * Server args[2] of the domain at args[0] named args[1], booted in a JVM of its own: prints
	 * "UP &lt;whether its system container default is clustered&gt;", runs until its input ends,
	 * and exits with 0 once stopped, else 1.
	 */
	public static void main(String[] args)
	{
		int status = 1;
		try
		{
			ServerHarness harness = ServerHarness.boot(new File(args[0]), args[1], args[2]);
			for (Iterator i = harness.kernel().iterator(); i.hasNext();)
			{
				Object k = i.next();
				if (k instanceof DefaultSystemManager)
					System.out.println("UP " + ((DefaultSystemManager) k).getSystemContainer("default").isClustered());
			}
			System.out.flush();
			while (System.in.read() != -1)
				;
			harness.stop();
			status = 0;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		System.exit(status);
	}

	/** Boots the server in a JVM of its own (main); sets up. */
	static Process start(String server) throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.security.manager=allow",
				"-Djava.net.preferIPv4Stack=true", "-Dobnefen.server.port=" + ServerHarness.freePort(), "-Dobnefen.local.host=127.0.0.1", "-Dobnefen.install.dir=" + System.getProperty("obnefen.install.dir"),
				"-cp", System.getProperty("java.class.path"), ClusterCommandsTest.class.getName(), dir.getPath(), domain, server)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// what the server printed before (the kernlets that failed), for the message if it did not boot
		StringBuilder printed = new StringBuilder();
		while ((up = out.readLine()) != null && !up.startsWith("UP"))
			printed.append(up).append('\n');
		assertNotNull(up, server + " did not boot:\n" + printed);
		return p;
	}

	static String get(String server) throws Exception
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

	/** Runs the domain's bin/obnefen at s1's JSR77 endpoint, at most 120 s; sets out. */
	static int obnefen(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(new File(dir, "bin/obnefen").getPath(), args[0], args[1],
				"-host", "127.0.0.1:" + jsr77, "-username", "administrator", "-password", "administrator"));
		command.addAll(Arrays.asList(args).subList(2, args.length));
		File output = new File(domainDir, "out.txt");
		int exit = ServerHarness.run(command, output);
		out = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		return exit;
	}

	@BeforeAll
	static void boot() throws Exception
	{
		// The archive's classes see the server's through the system class loader.
		assumeTrue(ClassLoader.getSystemClassLoader().getResource("com/obnefen/eas/api/metamodel/ModelDump.class") != null,
				"the server's classes are not on the VM's class path");
		war = new File(domainDir, "hello.war");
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
		System.setProperty("administrator.password", "administrator");
		dir = ServerHarness.createDomain(domainDir, domain, "s1", CreateDomainCommand.DOMAIN_WITH_CLUSTERS);
		Properties ports = new Properties(System.getProperties());
		String[] keys = { "httpendpoint.default.http.port", "httpendpoint.default.https.port", "httpendpoint.console.http.port",
				"httpendpoint.jsr77.http.port", "embeddeddb.port" };
		for (int i = 0; i < keys.length; i++)
		{
			ports.setProperty(keys[i], String.valueOf(ServerHarness.freePort()));
		}
		ports.setProperty("httpendpoint.console.https.port", ports.getProperty("httpendpoint.default.https.port"));
		DomainCreateTool.addServerToDomainFromCmdLine(domainDir.getPath(), domain, "s2", ports);
		ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domain + "/servers/s2/kernlets/JDBCPool/poolDef/dataSources/InternalDB/dataSourceProperties")
				.put("url", "jdbc:hsqldb:hsql://127.0.0.1:" + ports.getProperty("embeddeddb.port"));
		ObnefenPreferencesManager.systemRoot().flush();
		for (int i = 1; i <= 2; i++)
		{
			File config = new File(dir, "config/s" + i);
			config.mkdirs();
			Files.write(new File(config, "jgroups.conf").toPath(), ServerBusKernletTest.STACK.getBytes("UTF-8"));
		}
		jsr77 = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domain
				+ "/servers/s1/kernlets/HTTP/endpoints/JSR77_ENDPOINT").get("httpPort", null);

		s1 = start("s1");
		// s2 boots once the cluster of its system container "default" is there
		assertEquals(0, obnefen("cluster", "create", "default", "c1"), out);
		s2 = start("s2");
		// s2 registers its managed objects with the domain manager once it finds it on the bus
		for (int n = 0; n < 60 && (obnefen("system", "list", "-server", "s2") != 0 || !out.contains("default")); n++)
			Thread.sleep(500);
		assertTrue(out.contains("default"), out);
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (Process p : new Process[] { s1, s2 })
		{
			if (p != null)
			{
				p.getOutputStream().close();
				if (!p.waitFor(30, TimeUnit.SECONDS))
					p.destroyForcibly();
			}
		}
	}

	@Test
	@Order(1)
	void archiveClusterdeployDeploysToEveryMember() throws Exception
	{
		assertEquals(0, obnefen("archive", "clusterdeploy", "c1", war.getPath()), out);
		assertEquals("hello", get("s1"));
		assertEquals("hello", get("s2"));
	}

	@Test
	@Order(2)
	void theClusterDomainsSystemContainerIsClustered()
	{
		assertEquals("UP true", up);
	}

	@Test
	@Order(3)
	void systemRestartOfAMemberInAnotherJvm() throws Exception
	{
		assertEquals(0, obnefen("system", "restart", "-server", "s2", "default"), out);
		assertEquals("hello", get("s2"));
	}

	@Test
	@Order(4)
	void aMemberStopsAfterTheDomainManager() throws Exception
	{
		for (Process p : new Process[] { s1, s2 })
		{
			p.getOutputStream().close();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "a member did not stop");
			assertEquals(0, p.exitValue());
		}
	}
}
