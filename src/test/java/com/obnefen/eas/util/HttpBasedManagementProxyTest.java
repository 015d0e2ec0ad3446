package com.obnefen.eas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.security.AuthenticationServiceImpl;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.j2ee.Management;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote commands run through bin/eas, as processes, against a server booted by the harness from
 * a created domain: they reach it over HTTP (HttpBasedManagementProxy, POST /mejb/invoke on the
 * JSR77 endpoint), answered by MEjbServlet of the predeployed httpmejb application.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpBasedManagementProxyTest
{
	@TempDir
	static File tmp;

	static ServerHarness server;

	static File domain;

	static String port;

	String out;

	@BeforeAll
	static void boot() throws Exception
	{
		// as domain create -define administrator.password=administrator
		System.setProperty("administrator.password", "administrator");
		try
		{
			domain = ServerHarness.createDomain(tmp, "d1", "s1");
		}
		finally
		{
			System.clearProperty("administrator.password");
		}
		System.setProperty("obnefen.local.host", "127.0.0.1");
		port = ObnefenPreferencesManager.systemRoot().node(
				"com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/JSR77_ENDPOINT").get("httpPort", null);
		server = ServerHarness.boot(domain, "d1", "s1");
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** The domain's bin/obnefen (bin/eas in the domain's environment) at the server's JSR77 endpoint. */
	int eas(String... args) throws Exception
	{
		return obnefen(args, "-host", "127.0.0.1:" + port, "-username", "administrator", "-password", "administrator");
	}

	/** Runs the domain's bin/obnefen, the options more before the command's arguments, at most 120 s; sets out. */
	int obnefen(String[] args, String... more) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(domain, "bin/obnefen").getPath());
		command.addAll(Arrays.asList(args).subList(0, 2));
		command.addAll(Arrays.asList(more));
		command.addAll(Arrays.asList(args).subList(2, args.length));
		File output = new File(tmp, "out.txt");
		int exit = ServerHarness.run(command, output);
		out = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		return exit;
	}

	@Test
	@Order(1)
	void serverVersionAsksTheKernelMBean() throws Exception
	{
		// server version has no -host: it asks this machine's address at the JSR77 endpoint's port,
		// obnefen.management.http_mejb.port; this machine's name is made to stand for 127.0.0.1.
		File hosts = new File(tmp, "hosts");
		Files.write(hosts.toPath(), ("127.0.0.1 " + InetAddress.getLocalHost().getHostName() + "\n").getBytes("UTF-8"));
		int exit = obnefen(new String[] { "server", "version", "s1" },
				"-vmargs", "-Dobnefen.management.http_mejb.port=" + port, "-vmargs", "-Djdk.net.hosts.file=" + hosts,
				"-username", "administrator", "-password", "administrator");
		// The answer is the kernel MBean's, EAS:name=kernel, which only an EASKernel root registers;
		// behind the licence check the harness's root is a DefaultKernel, so the server answers that
		// there is no such MBean, and the command says so.
		assertEquals(0, exit, out);
		assertTrue(out.contains("did not match anything on the server"), out);
	}

	@Test
	@Order(2)
	void serverWait() throws Exception
	{
		assertEquals(0, eas("server", "wait"), out);
		assertTrue(out.contains("Server is started"), out);
	}

	@Test
	@Order(3)
	void systemList() throws Exception
	{
		assertEquals(0, eas("system", "list"), out);
		assertTrue(out.contains("management"), out);
	}

	@Test
	@Order(3)
	void clusterCreateListAndRemoveChangeTheDomainsClusters() throws Exception
	{
		ObnefenPreferences clusters = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/clusters");
		assertEquals(0, eas("cluster", "create", "-rep-level", "2", "default", "c1"), out);
		assertEquals("default", clusters.node("c1").get("systemContainerName", null));
		assertEquals(2, clusters.node("c1").getInt("replicationLevel", 0));
		assertEquals(0, eas("cluster", "list"), out);
		assertTrue(out.contains("  c1\n"), out);
		assertEquals(0, eas("cluster", "remove", "c1"), out);
		assertFalse(clusters.nodeExists("c1"));
	}

	@Test
	@Order(4)
	void wrongPasswordIsRefused() throws Exception
	{
		// httpmejb's /invoke asks a BASIC login of group administrators; the tool then asks for
		// another on the console, whose input is closed
		assertNotEquals(0, obnefen(new String[] { "system", "list" }, "-host", "127.0.0.1:" + port,
				"-username", "administrator", "-password", "wrong"), out);
		assertTrue(out.contains("Login Failed"), out);
	}

	@Test
	@Order(5)
	void realmCommandsChangeTheServersRealm() throws Exception
	{
		// The passwords are tried on the server's realm.
		AuthenticationServiceImpl auth = new AuthenticationServiceImpl();
		assertEquals(0, eas("realm", "adduser", "alice", "secret"), out);
		assertEquals(0, eas("realm", "addgroup", "staff"), out);
		assertEquals(0, eas("realm", "addmember", "staff", "alice"), out);
		assertEquals(0, eas("realm", "listuser", "alice"), out);
		assertTrue(out.contains("staff"), out);
		assertEquals(0, eas("realm", "updateuser", "alice", "other"), out);
		assertTrue(auth.authenticate("default", "alice", "other"));
		assertFalse(auth.authenticate("default", "alice", "secret"));
		assertEquals(1, eas("realm", "updateuser", "nobody", "x"), out);
		assertTrue(out.contains("No such user"), out);
		assertEquals(0, eas("realm", "removeuser", "alice"), out);
		assertFalse(auth.authenticate("default", "alice", "other"));
	}

	@Test
	@Order(6)
	void authLoginStoresTheLoginAndLogoutRemovesIt() throws Exception
	{
		String home = "-Duser.home=" + tmp;
		assertEquals(0, obnefen(new String[] { "auth", "login", "-vmargs", home }, "-host", "127.0.0.1:" + port,
				"-username", "administrator", "-password", "administrator"), out);
		assertTrue(new File(tmp, ".triforklogin").exists(), out);
		// no -username: the tool takes the stored login (without one it asks for it on the console)
		assertEquals(0, obnefen(new String[] { "server", "wait", "-vmargs", home }, "-host", "127.0.0.1:" + port), out);
		assertEquals(0, obnefen(new String[] { "auth", "logout", "-vmargs", home }, "-host", "127.0.0.1:" + port), out);
		assertFalse(new File(tmp, ".triforklogin").exists(), out);
	}

	@Test
	@Order(6)
	void aDeployThatFailsInTheServerFailsWithTheServersError() throws Exception
	{
		// no obnefen-app-conf.xml: context root "", which the predeployed public application holds
		File war = new File(tmp, "root/WEB-INF/web.xml");
		war.getParentFile().mkdirs();
		Files.write(war.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-app_2_4.xsd\" version=\"2.4\"/>").getBytes("UTF-8"));
		assertEquals(1, eas("archive", "deploy", "-inplace", "default", new File(tmp, "root").getPath()), out);
		assertTrue(out.contains("Duplicate context root"), out);
	}

	@Test
	@Order(1)
	void aResultOfAClassOutsideJavaAndTheServerIsNotRead() throws Exception
	{
		// an answer at /mejb/invoke holding an object of a library class
		HttpServer stub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stub.createContext("/mejb/invoke", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream answer = new ObjectOutputStream(exchange.getResponseBody());
			answer.writeObject(new org.jdom.Element("answer"));
			answer.close();
		});
		stub.start();
		try
		{
			ObjectName name = new ObjectName("d1:j2eeType=J2EEServer,name=s1");
			int stubPort = stub.getAddress().getPort();
			for (Management proxy : new Management[] {
					new HttpBasedManagementProxy("127.0.0.1", stubPort, "administrator", "administrator"),
					new OldHttpBasedManagementProxy("127.0.0.1", stubPort, "administrator", "administrator") })
			{
				MBeanException e = assertThrows(MBeanException.class, () -> proxy.invoke(name, "getState", new Object[0], new String[0]));
				assertTrue(e.getCause() instanceof InvalidClassException, String.valueOf(e.getCause()));
			}
		}
		finally
		{
			stub.stop(0);
		}
	}

	@Test
	@Order(7)
	void serverStop() throws Exception
	{
		assertEquals(0, eas("server", "stop"), out);
		for (int i = 0; i < 300 && server.kernel().getState() != Kernlet.STATE_DESTROYED; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(Kernlet.STATE_DESTROYED, server.kernel().getState());
	}
}
