/*
 * Boots one server for the whole class on a free port and writes the domain's client.properties so
 * that client JVMs started through bin/obnefen connect back to it. runclass and runbundle run that
 * script as a child process through run. run merges the child's two output streams and collects
 * them on an Output thread. bundle and rowsBundle build their archives in the shared temporary
 * directory on first use and return the existing file afterwards, so the tests work in any order.
 * listclients, publishmessage and stopclients go through ClientTool in this JVM, using the same
 * MBean server. AppClient, PlainMain, ExitMain and the compiled Rows sources are the programs that
 * the child JVMs run.
 */
package com.obnefen.eas.toolcommands.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.clientcontainer.EventNotificator;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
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
import java.sql.Connection;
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
import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client commands: runclass and runbundle run clients in a JVM of their own through the
 * domain's bin/obnefen, talking to a server booted here (all kernlets; a bean deployed with
 * archive deploy); listclients, publishmessage and stopclients run against that server's MBean
 * server.
 */
class ClientCommandsTest
{
	/**
	 * The directory is static, so it lasts for the whole class and holds the domain and the
	 * bundles that later tests reuse.
	 */
	@TempDir
	static File base;

	static File domain;

	static ServerHarness server;

	/**
	 * The boot method sets this from the management service, and client and rowsBundle both pass
	 * it on.
	 */
	static MBeanServer mbeanServer;

	/** The application client of the bundle: "motd" prints two env lookups, "admin" waits for messages. */
	public static class AppClient
	{
		public static void main(String[] args) throws Exception
		{
			InitialContext ctx = new InitialContext();
			// args[0] selects the mode: "motd" prints the lookups, and any other value registers a
			// listener and returns.
			if (args[0].equals("motd"))
			{
				// greeting is an env-entry of the client descriptor with value hello. url/motd is
				// a resource-ref that the server descriptor maps to JNDI name motd, which boot
				// binds to "from the server". The printed line is therefore "hello, from the
				// server".
				System.out.println(ctx.lookup("java:comp/env/greeting") + ", " + ctx.lookup("java:comp/env/url/motd"));
			}
			else
			{
				EventNotificator notificator = (EventNotificator) ctx.lookup("java:comp/EventNotificator");
				// Prints "message <subject> <body>", so "publishmessage -body world hello" shows
				// up as "message hello world".
				notificator.registerListener(e -> System.out.println("message " + e.getSubject() + " " + e.getBody()));
				System.out.println("waiting");
			}
			// Flushes so that the lines reach the parent's pipe right away, because the test waits
			// for them while the client keeps running.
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

	/** The class runclass runs with -noallowexit: it asks for an exit and goes on if refused. */
	public static class ExitMain
	{
		public static void main(String[] args)
		{
			try
			{
				// Under a security manager that refuses the exit, System.exit throws
				// SecurityException and the marker line is printed. Otherwise the JVM ends with
				// status 3 and prints nothing.
				System.exit(3);
			}
			catch (SecurityException e)
			{
				System.out.println("exit refused");
			}
		}
	}

	@BeforeAll
	static void boot() throws Exception
	{
		// Binding port 0 makes the system pick a free port. The socket is then closed so the
		// server can take that port through obnefen.server.port.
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
		server = ServerHarness.boot(domain, "d1", "s1");
		// Binds the name that the bundle's resource-ref url/motd is mapped to.
		new InitialContext().bind("motd", "from the server");
		// The first child of the kernel acts as requester and owner in the lookup of the
		// management service.
		Kernlet k = (Kernlet) server.kernel().iterator().next();
		mbeanServer = ((J2EEManagementService) server.kernel().getService(k, k, J2EEManagementService.class, null, k))
				.getMBeanServer();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// server is null if boot failed before it was assigned, and this check keeps a
		// NullPointerException from hiding that failure.
		if (server != null)
		{
			server.stop();
		}
	}

	static ProcessBuilder obnefen(String... args)
	{
		List<String> command = new ArrayList<String>();
		// Runs the script through sh, so it does not need its execute bit.
		command.add("sh");
		command.add(new File(domain, "bin/obnefen").getPath());
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		// Removes every OBNEFEN_ variable inherited from the test's environment, so none of them
		// reaches the script.
		pb.environment().keySet().removeIf(k -> k.startsWith("OBNEFEN_"));
		return pb;
	}

	/** Runs bin/obnefen of the domain to its end (at most 120 s) and returns what it printed. */
	static String run(String... args) throws Exception
	{
		Process p = obnefen(args).start();
		// Closes the child's stdin, so a read there gets end of stream instead of blocking.
		p.getOutputStream().close();
		// The reader starts before waitFor, so a full output pipe cannot stall the child.
		Output out = new Output(p.getInputStream());
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			// After 120 s the child is killed, and whatever it printed up to then is still
			// returned.
			p.destroyForcibly();
		}
		// Gives the reader up to 5 s to drain the output that is left after the child ends.
		out.join(5000);
		return out.toString();
	}

	/**
	 * Drains a stream on its own thread, which the constructor starts. toString may run while
	 * reading goes on, so both sides lock the buffer.
	 */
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
				// read blocks until data arrives and returns -1 at end of stream, which ends the
				// loop.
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
				// Decodes the collected bytes with the platform's default charset.
				return bytes.toString();
			}
		}
	}

	/**
	 * Holds the output of the most recent client call, which each call replaces.
	 */
	static String out;

	/** The client command group against the server's MBean server (Main.execute refuses it). */
	static void client(String... args) throws Exception
	{
		StringWriter stdOut = new StringWriter();
		ClientTool tool = new ClientTool();
		tool.setStdOut(new PrintWriter(stdOut, true));
		tool.setStdErr(new PrintWriter(stdOut, true));
		// Uses the MBean server of the server booted in this JVM.
		tool.execute(args, mbeanServer);
		out = stdOut.toString();
	}

	/** An application-client jar with AppClient as its main, in an ear, bundled by archive bundle. */
	static File bundle() throws Exception
	{
		File dir = new File(base, "app");
		File bundle = new File(dir, "out/hello-client.tda");
		// A previous test may already have built the bundle, and building it again is skipped.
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
		// Copies AppClient's compiled class from the test class path, so the client JVM can load
		// it from the jar.
		String path = AppClient.class.getName().replace('.', '/') + ".class";
		zip.putNextEntry(new ZipEntry(path));
		zip.write(AppClient.class.getClassLoader().getResourceAsStream(path).readAllBytes());
		zip.close();
		File ear = new File(dir, "hello.ear");
		zip = new JarOutputStream(new FileOutputStream(ear));
		zip.putNextEntry(new ZipEntry("META-INF/application.xml"));
		zip.write("<application><display-name>hello</display-name><module><java>hello-client.jar</java></module></application>"
				.getBytes("UTF-8"));
		// The server descriptor maps resource-ref url/motd to the JNDI name motd.
		zip.putNextEntry(new ZipEntry("META-INF/obnefen-app-conf.xml"));
		zip.write(("<obnefen-app-conf><application-client><resource-ref><res-ref-name>url/motd</res-ref-name>"
				+ "<jndi-name>motd</jndi-name></resource-ref></application-client></obnefen-app-conf>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("hello-client.jar"));
		zip.write(Files.readAllBytes(jar.toPath()));
		zip.close();
		// Runs archive bundle through the script. With -bundledir set to out, the client bundle
		// hello-client.tda should appear next to hello.tda.
		String printed = run("archive", "bundle", "-noxmlvalidation", "-type", "client", "-bundledir",
				bundle.getParent(), ear.getPath(), new File(dir, "out/hello.tda").getPath());
		assertTrue(bundle.exists(), printed);
		return bundle;
	}

	/** Sources of bean Rows (a remote stateless session bean over jdbc/ObnefenDB) and of its client. */
	static final String[] ROWS = {
		"RowsHome", "public interface RowsHome extends javax.ejb.EJBHome { Rows create() throws javax.ejb.CreateException, java.rmi.RemoteException; }",
		"Rows", "public interface Rows extends javax.ejb.EJBObject { void add(int id) throws java.rmi.RemoteException; String ids() throws java.rmi.RemoteException; }",
		"RowsBean", "public class RowsBean implements javax.ejb.SessionBean {\n"
			+ "  java.sql.Connection c() throws Exception { return ((javax.sql.DataSource) new javax.naming.InitialContext().lookup(\"jdbc/ObnefenDB\")).getConnection(); }\n"
			+ "  public void add(int id) { try { java.sql.Connection c = c(); java.sql.PreparedStatement s = c.prepareStatement(\"INSERT INTO ROWS_ VALUES (?)\");\n"
			+ "    s.setInt(1, id); s.executeUpdate(); c.close(); } catch (Exception e) { throw new javax.ejb.EJBException(e); } }\n"
			+ "  public String ids() { try { java.sql.Connection c = c(); java.sql.ResultSet r = c.createStatement().executeQuery(\"SELECT ID FROM ROWS_ ORDER BY ID\");\n"
			+ "    String ids = \"\"; while (r.next()) ids += \" \" + r.getInt(1); c.close(); return ids; } catch (Exception e) { throw new javax.ejb.EJBException(e); } }\n"
			+ "  public void ejbCreate() { } public void setSessionContext(javax.ejb.SessionContext c) { } public void ejbRemove() { }\n"
			+ "  public void ejbActivate() { } public void ejbPassivate() { } }",
		"RowsClient", "public class RowsClient { public static void main(String[] args) throws Exception {\n"
			+ "  javax.naming.InitialContext ctx = new javax.naming.InitialContext();\n"
			+ "  Rows rows = ((RowsHome) javax.rmi.PortableRemoteObject.narrow(ctx.lookup(\"java:comp/env/ejb/Rows\"), RowsHome.class)).create();\n"
			+ "  if (args[0].equals(\"tx\")) { javax.transaction.UserTransaction ut = (javax.transaction.UserTransaction) ctx.lookup(\"java:comp/UserTransaction\");\n"
			+ "    ut.begin(); rows.add(1); ut.commit(); ut.begin(); rows.add(2); ut.rollback(); }\n"
			+ "  System.out.println(\"rows:\" + rows.ids()); } }" };

	/** The J2EE 1.4 namespace and the start of a schema location, up to the schema's name. */
	static final String J2EE = " xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/";

	/**
	 * An ear of bean Rows (jndi-name ejb/Rows; its classes are not on the server's class path) and
	 * a client whose ejb-ref names it by ejb-link alone: deployed into system "default", and
	 * bundled for the client.
	 */
	static File rowsBundle() throws Exception
	{
		File dir = new File(base, "rows");
		File bundle = new File(dir, "out/rows-client.tda");
		if (bundle.exists())
		{
			return bundle;
		}
		File classes = new File(dir, "classes");
		classes.mkdirs();
		bundle.getParentFile().mkdirs();
		// Compiles against the test's class path, so the javax.ejb, javax.sql and javax.naming
		// types resolve.
		List<String> javac = new ArrayList<String>(List.of("-proc:none", "-d", classes.getPath(), "-cp",
				System.getProperty("java.class.path")));
		// Steps by two over the name and source pairs, writing each source to <name>.java.
		for (int i = 0; i < ROWS.length; i += 2)
		{
			File src = new File(dir, ROWS[i] + ".java");
			Files.write(src.toPath(), ("package rows;\n" + ROWS[i + 1]).getBytes("UTF-8"));
			javac.add(src.getPath());
		}
		// The system compiler's run returns 0 only when every source compiles.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
		// The EJB jar has no main class and holds the interfaces and the bean class. The
		// deployment descriptor gives every method of Rows the Required transaction attribute.
		File ejbJar = jar(new File(dir, "rows-ejb.jar"), null, "META-INF/ejb-jar.xml", "<ejb-jar" + J2EE
				+ "ejb-jar_2_1.xsd\" version=\"2.1\"><enterprise-beans><session><ejb-name>Rows</ejb-name>"
				+ "<home>rows.RowsHome</home><remote>rows.Rows</remote><ejb-class>rows.RowsBean</ejb-class>"
				+ "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session></enterprise-beans>"
				+ "<assembly-descriptor><container-transaction><method><ejb-name>Rows</ejb-name><method-name>*</method-name></method>"
				+ "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>",
				"rows/Rows.class", new File(classes, "rows/Rows.class"), "rows/RowsHome.class", new File(classes, "rows/RowsHome.class"),
				"rows/RowsBean.class", new File(classes, "rows/RowsBean.class"));
		// The client jar has RowsClient as its main class and carries the interfaces and the
		// client, but not RowsBean.
		File clientJar = jar(new File(dir, "rows-client.jar"), "rows.RowsClient", "META-INF/application-client.xml",
				"<application-client" + J2EE + "application-client_1_4.xsd\" version=\"1.4\"><display-name>rows-client</display-name>"
				+ "<ejb-ref><ejb-ref-name>ejb/Rows</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>rows.RowsHome</home>"
				+ "<remote>rows.Rows</remote><ejb-link>Rows</ejb-link>"
				+ "</ejb-ref></application-client>",
				"rows/Rows.class", new File(classes, "rows/Rows.class"), "rows/RowsHome.class", new File(classes, "rows/RowsHome.class"),
				"rows/RowsClient.class", new File(classes, "rows/RowsClient.class"));
		File ear = jar(new File(dir, "rows.ear"), null, "META-INF/application.xml", "<application" + J2EE
				+ "application_1_4.xsd\" version=\"1.4\"><display-name>rows</display-name>"
				+ "<module><ejb>rows-ejb.jar</ejb></module><module><java>rows-client.jar</java></module></application>",
				"META-INF/obnefen-app-conf.xml", "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application"
				+ " Descriptor1.0//EN\" \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><enterprise-beans>"
				+ "<ejb><ejb-name>Rows</ejb-name><jndi-name>ejb/Rows</jndi-name></ejb></enterprise-beans></obnefen-app-conf>",
				"rows-ejb.jar", ejbJar, "rows-client.jar", clientJar);
		StringWriter printed = new StringWriter();
		// Deploys the ear into system default through the driver in this JVM. The combined output
		// is passed as the failure message.
		assertEquals(0, Main.execute(new String[] { "archive", "deploy", "-noclientbundle", "default", ear.getPath() },
				mbeanServer, new PrintWriter(printed, true), new PrintWriter(printed, true)), printed.toString());
		String bundled = run("archive", "bundle", "-noxmlvalidation", "-type", "client", "-bundledir", bundle.getParent(),
				ear.getPath(), new File(dir, "out/rows.tda").getPath());
		assertTrue(bundle.exists(), bundled);
		// This step is reached only on the first call, so the table ROWS_ is created once, through
		// the same data source the bean uses.
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		c.createStatement().execute("CREATE TABLE ROWS_(ID INTEGER)");
		c.close();
		return bundle;
	}

	/** A jar (with the main class, if given) of entries: name, then text or a file. */
	static File jar(File file, String main, Object... entries) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (main != null)
		{
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main);
		}
		JarOutputStream zip = new JarOutputStream(new FileOutputStream(file), manifest);
		for (int i = 0; i < entries.length; i += 2)
		{
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8")
					: Files.readAllBytes(((File) entries[i + 1]).toPath()));
		}
		zip.close();
		return file;
	}

	@Test
	void runbundleResolvesAnEjbRefByItsEjbLinkToTheBeanOfTheEar() throws Exception
	{
		// "link" is just a value other than "tx", so the client adds no rows and only prints the
		// ids.
		String printed = run("client", "runbundle", rowsBundle().getPath(), "link");
		assertTrue(printed.contains("rows:"), printed);
	}

	@Test
	void applicationClientsUserTransactionCommitsAndRollsBackOverTheServersResources() throws Exception
	{
		// "tx" adds 1 and commits, then adds 2 and rolls back, so ids() returns " 1" and the line
		// reads "rows: 1". The link test adds nothing, so the order of the two tests does not
		// change this.
		String printed = run("client", "runbundle", rowsBundle().getPath(), "tx");
		assertTrue(printed.contains("rows: 1\n"), printed);
	}

	@Test
	void runclassRunsAClassInTheClientContainer() throws Exception
	{
		// PlainMain joins its arguments, so the child prints "plain a b".
		String printed = run("client", "runclass", PlainMain.class.getName(), "a", "b");
		assertTrue(printed.contains("plain a b\n"), printed);
	}

	@Test
	void runclassWithNoallowexitRefusesTheClientsExit() throws Exception
	{
		// The security manager property reaches the client JVM through -vmargs. With -noallowexit,
		// ExitMain's System.exit(3) is refused and it prints the marker.
		String printed = run("client", "runclass", "-vmargs", "-Dobnefen.security.client.securitymanager.enable=true",
				"-noallowexit", ExitMain.class.getName());
		assertTrue(printed.contains("exit refused\n"), printed);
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
		// Starts the client without waiting for it, and the Output thread reads its lines while it
		// runs.
		Process p = obnefen("client", "runbundle", "-noexit", bundle().getPath(), "admin").start();
		p.getOutputStream().close();
		Output printed = new Output(p.getInputStream());
		try
		{
			// the client polls 15 s after its start, then every 5 s
			client("listclients");
			// Polls up to 60 more times, one second apart, until a line indented by two spaces
			// shows this host.
			for (int i = 0; i < 60 && !out.contains("  " + Util.getLocalHost()); i++)
			{
				Thread.sleep(1000);
				client("listclients");
			}
			assertTrue(out.contains("Connected clients:\n  " + Util.getLocalHost()), out + printed);

			client("publishmessage", "-body", "world", "hello");
			// Waits up to 30 s for the listener's line to appear in the client's output.
			for (int i = 0; i < 30 && !printed.toString().contains("message hello world\n"); i++)
			{
				Thread.sleep(1000);
			}
			assertTrue(printed.toString().contains("message hello world\n"), out + printed);

			client("stopclients");
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), out + printed);
			// After stopclients, the client JVM is expected to end with exit status 2.
			assertEquals(2, p.exitValue(), out + printed);
		}
		finally
		{
			// Makes sure the child never outlives the test, whichever assertion failed.
			p.destroyForcibly().waitFor();
		}
	}
}
