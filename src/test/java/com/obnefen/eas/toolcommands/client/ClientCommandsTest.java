package com.obnefen.eas.toolcommands.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.clientcontainer.EventNotificator;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.client.ClientTool;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client commands: runclass and runbundle run clients in a JVM of their own through the
 * domain's bin/obnefen, talking to a server booted here (ORB, naming, AppClientAdmin); listclients,
 * publishmessage and stopclients run against that server's MBean server.
 */
class ClientCommandsTest
{
	@TempDir
	static File base;

	static File domain;

	static ServerHarness server;

	static MBeanServer mbeanServer;

	/** The application client of the bundle: "motd" prints two env lookups, "admin" waits for messages. */
	public static class AppClient
	{
		public static void main(String[] args) throws Exception
		{
			InitialContext ctx = new InitialContext();
			if (args[0].equals("motd"))
			{
				System.out.println(ctx.lookup("java:comp/env/greeting") + ", " + ctx.lookup("java:comp/env/url/motd"));
			}
			else
			{
				EventNotificator notificator = (EventNotificator) ctx.lookup("java:comp/EventNotificator");
				notificator.registerListener(e -> System.out.println("message " + e.getSubject() + " " + e.getBody()));
				System.out.println("waiting");
			}
			System.out.flush();
		}
	}

	/** The class runclass runs. */
	public static class PlainMain
	{
		public static void main(String[] args)
		{
			System.out.println("plain " + String.join(" ", args));
		}
	}

	@BeforeAll
	static void boot() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.setProperty("obnefen.server.port", "" + port);
		System.setProperty("obnefen.local.host", "127.0.0.1");
		domain = ServerHarness.createDomain(base, "d1", "s1");
		// the domain's clients talk to this server
		Files.write(new File(domain, "client-config/client.properties").toPath(),
				("obnefen.server.host=127.0.0.1:" + port + "\nobnefen.local.host=127.0.0.1\n").getBytes("UTF-8"));
		server = ServerHarness.boot(domain, "d1", "s1", "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet",
				"AppClientAdmin");
		new InitialContext().bind("motd", "from the server");
		Kernlet k = (Kernlet) server.kernel().iterator().next();
		mbeanServer = ((J2EEManagementService) server.kernel().getService(k, k, J2EEManagementService.class, null, k))
				.getMBeanServer();
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (server != null)
		{
			server.stop();
		}
	}

	static ProcessBuilder obnefen(String... args)
	{
		List<String> command = new ArrayList<String>();
		command.add("sh");
		command.add(new File(domain, "bin/obnefen").getPath());
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().keySet().removeIf(k -> k.startsWith("OBNEFEN_"));
		return pb;
	}

	/** Runs bin/obnefen of the domain to its end (at most 120 s) and returns what it printed. */
	static String run(String... args) throws Exception
	{
		Process p = obnefen(args).start();
		p.getOutputStream().close();
		Output out = new Output(p.getInputStream());
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
		}
		out.join(5000);
		return out.toString();
	}

	static class Output extends Thread
	{
		final InputStream in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Output(InputStream in)
		{
			this.in = in;
			start();
		}

		public void run()
		{
			try
			{
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
				{
					synchronized (bytes)
					{
						bytes.write(b, 0, n);
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		public String toString()
		{
			synchronized (bytes)
			{
				return bytes.toString();
			}
		}
	}

	static String out;

	/** The client command group against the server's MBean server (Main.execute refuses it). */
	static void client(String... args) throws Exception
	{
		StringWriter stdOut = new StringWriter();
		ClientTool tool = new ClientTool();
		tool.setStdOut(new PrintWriter(stdOut, true));
		tool.setStdErr(new PrintWriter(stdOut, true));
		tool.execute(args, mbeanServer);
		out = stdOut.toString();
	}

	/** An application-client jar with AppClient as its main, in an ear, bundled by archive bundle. */
	static File bundle() throws Exception
	{
		File dir = new File(base, "app");
		File bundle = new File(dir, "out/hello-client.tda");
		if (bundle.exists())
		{
			return bundle;
		}
		new File(dir, "out").mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, AppClient.class.getName());
		File jar = new File(dir, "hello-client.jar");
		JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar), manifest);
		zip.putNextEntry(new ZipEntry("META-INF/application-client.xml"));
		zip.write(("<application-client><display-name>hello-client</display-name>"
				+ "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
				+ "<env-entry-value>hello</env-entry-value></env-entry>"
				+ "<resource-ref><res-ref-name>url/motd</res-ref-name><res-type>java.lang.String</res-type>"
				+ "<res-auth>Container</res-auth></resource-ref></application-client>").getBytes("UTF-8"));
		String path = AppClient.class.getName().replace('.', '/') + ".class";
		zip.putNextEntry(new ZipEntry(path));
		zip.write(AppClient.class.getClassLoader().getResourceAsStream(path).readAllBytes());
		zip.close();
		File ear = new File(dir, "hello.ear");
		zip = new JarOutputStream(new FileOutputStream(ear));
		zip.putNextEntry(new ZipEntry("META-INF/application.xml"));
		zip.write("<application><display-name>hello</display-name><module><java>hello-client.jar</java></module></application>"
				.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("META-INF/obnefen-app-conf.xml"));
		zip.write(("<obnefen-app-conf><application-client><resource-ref><res-ref-name>url/motd</res-ref-name>"
				+ "<jndi-name>motd</jndi-name></resource-ref></application-client></obnefen-app-conf>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("hello-client.jar"));
		zip.write(Files.readAllBytes(jar.toPath()));
		zip.close();
		String printed = run("archive", "bundle", "-noxmlvalidation", "-type", "client", "-bundledir",
				bundle.getParent(), ear.getPath(), new File(dir, "out/hello.tda").getPath());
		assertTrue(bundle.exists(), printed);
		return bundle;
	}

	@Test
	void runclassRunsAClassInTheClientContainer() throws Exception
	{
		String printed = run("client", "runclass", PlainMain.class.getName(), "a", "b");
		assertTrue(printed.contains("plain a b\n"), printed);
	}

	@Test
	void runbundleRunsAnApplicationClientWithItsEnvironmentFromTheServer() throws Exception
	{
		String printed = run("client", "runbundle", bundle().getPath(), "motd");
		assertTrue(printed.contains("hello, from the server\n"), printed);
	}

	@Test
	void listclientsPublishmessageAndStopclientsReachARunningClient() throws Exception
	{
		Process p = obnefen("client", "runbundle", "-noexit", bundle().getPath(), "admin").start();
		p.getOutputStream().close();
		Output printed = new Output(p.getInputStream());
		try
		{
			// the client polls 15 s after its start, then every 5 s
			client("listclients");
			for (int i = 0; i < 60 && !out.contains("  " + Util.getLocalHost()); i++)
			{
				Thread.sleep(1000);
				client("listclients");
			}
			assertTrue(out.contains("Connected clients:\n  " + Util.getLocalHost()), out + printed);

			client("publishmessage", "-body", "world", "hello");
			for (int i = 0; i < 30 && !printed.toString().contains("message hello world\n"); i++)
			{
				Thread.sleep(1000);
			}
			assertTrue(printed.toString().contains("message hello world\n"), out + printed);

			client("stopclients");
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), out + printed);
			assertEquals(2, p.exitValue(), out + printed);
		}
		finally
		{
			p.destroyForcibly().waitFor();
		}
	}
}
