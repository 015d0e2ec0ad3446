/*
 * Runs two cluster members in separate JVMs and checks that an HTTP session started on one is read
 * on the other. The test method calls start twice. Each child runs main with the shared base
 * directory, a domain name unique to the run and its own server name. main creates and boots that
 * server, deploys a distributable /shop application with Counter, and waits until the other
 * member's ReplicaSpace is discovered. It then prints "PORT n" for port to read and blocks on its
 * input. get sends raw HTTP/1.0 requests, and s1's cookies are replayed against s2. Closing each
 * child's input stream ends its wait, stops its server and exits.
 */
package com.obnefen.eas.web.container;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.domainmanager.createtool.CreateDomainCommand;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernlet;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernletTest;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of domain "Domain with clusters" whose cluster c1 is the system container "default",
 * each created and booted by the harness in a JVM of its own, serve a distributable web
 * application: the session a request made on s1 is read on s2 (ClusterSessionManager fetches it
 * from the ReplicaSpace it was replicated to).
 */
class WebSessionReplicationTest
{
	/**
	 * JUnit's temporary directory; each child works in a subdirectory of it named after its
	 * server.
	 */
	@TempDir
	File baseDir;

	/**
	 * Stores a per-session Integer "n" and writes "count=n" as the whole body. A response ending
	 * in count=2 therefore shows that the second request saw the count stored by the first.
	 */
	public static class Counter extends HttpServlet
	{
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			HttpSession session = req.getSession(true);
			Integer n = (Integer) session.getAttribute("n");
			// A new session has no "n" and gives 1; a session already holding 1 gives 2.
			n = new Integer(n == null ? 1 : n.intValue() + 1);
			// Integer is immutable, so the new count reaches the session only through this set.
			session.setAttribute("n", n);
			res.getWriter().print("count=" + n);
		}
	}

	/**
	 * A server: creates and boots server args[2] of domain args[1] under args[0], deploys the
	 * distributable application /shop, prints its HTTP port and runs until its input ends.
	 */
	public static void main(String[] args) throws Exception
	{
		// Set before the domain is created and the server booted. The loopback address matches the
		// one get connects to.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		// each member on a node of its own, so that the other is its backup server
		System.setProperty("obnefen.node.name", "node-" + args[2]);
		// Each server gets its own directory under args[0], so the two children sharing baseDir do
		// not write over each other's domain.
		File base = new File(args[0], args[2]);
		base.mkdirs();
		File domainDir = ServerHarness.createDomain(base, args[1], args[2], CreateDomainCommand.DOMAIN_WITH_CLUSTERS);
		// Cluster c1 is given "default" as its system container, the same name looked up below.
		// The node is flushed so the values are stored before boot.
		ObnefenPreferences c1 = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + args[1] + "/clusters/c1");
		c1.put("systemContainerName", "default");
		c1.put("replicationLevel", "1");
		c1.flush();
		File config = Util.getConfigDir();
		config.mkdirs();
		// The group stack text from ServerBusKernletTest is written into the configuration
		// directory as jgroups.conf.
		FileWriter w = new FileWriter(new File(config, "jgroups.conf"));
		w.write(ServerBusKernletTest.STACK);
		w.close();
		// These are static fields of WebContainerTest, set here before its helpers are called
		// below.
		WebContainerTest.appsDir = new File(base, "apps");
		// The port is read from the server's HTTP endpoint preferences; getInt yields 0 when
		// httpPort is absent.
		int port = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + args[1] + "/servers/" + args[2]
			+ "/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").getInt("httpPort", 0);
		WebContainerTest.server = ServerHarness.boot(domainDir, args[1], args[2]);
		try {
			MetaModelFactory f = new DefaultMetaModelFactory();
			EasWebApplication app = WebContainerTest.createApp(f, "shop", "/shop");
			WebContainerTest.addServlet(f, app, "counter", Counter.class, "/count");
			app.setDistributable(true);
			WebContainer container = WebContainerTest.webContainer("default");
			// The application is added between stop and start of the container.
			container.stop();
			container.addWebApplication(app);
			container.start();
			// the session is replicated to the other member once its ReplicaSpace is known here
			Kernlet bus = null;
			// The kernel's kernlets are scanned; if several are ServerBusKernlets the last one is
			// kept.
			for (Iterator i = WebContainerTest.server.kernel().iterator(); i.hasNext();) {
				Object k = i.next();
				if (k instanceof ServerBusKernlet)
					bus = (Kernlet) k;
			}
			ClusterGroup group = ((ServerBus) WebContainerTest.server.kernel().getService(bus, bus, ServerBus.class, null, bus)).joinClusterGroup("default", null);
			ClusterServiceDescriptor other = group.createServiceDescriptor();
			// The peer is s2 when this is s1, and s1 for any other name.
			other.setServerName(args[2].equals("s1") ? "s2" : "s1");
			// Polls every 100 ms up to 300 times, about 30 s. After that the server carries on and
			// prints its port even if the peer was never found.
			for (int n = 0; n < 300 && group.discoverService(ReplicaSpace.class, other) == null; n++)
				Thread.sleep(100);
			// This "PORT n" line is what port() waits for. The flush pushes it through the stdout
			// pipe at once.
			System.out.println("PORT " + port);
			System.out.flush();
			// read returns -1 only once the parent closes this process's input stream.
			while (System.in.read() != -1)
				;
		} finally {
			// The server is stopped even if deployment threw. System.exit then ends the JVM
			// whatever threads are still running.
			WebContainerTest.server.stop();
		}
		System.exit(0);
	}

	/**
	 * The classpath is java.class.path plus the loader's URLs when the loader is a URLClassLoader.
	 * Stderr is inherited so the children's errors show in the test output, and stdout stays piped
	 * for port().
	 */
	static Process start(File baseDir, String domain, String server) throws Exception
	{
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		ClassLoader loader = WebSessionReplicationTest.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			for (int i = 0; i < urls.length; i++)
				cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
		}
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.security.manager=allow", "-cp", cp.toString(), WebSessionReplicationTest.class.getName(),
			baseDir.getPath(), domain, server).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/**
	 * Skips output lines until one starts with "PORT ". For example "PORT 8080" yields
	 * substring(5) = "8080". If the child's output ends first, the result is -1.
	 */
	static int port(Process p) throws IOException
	{
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("PORT "))
			;
		return line == null ? -1 : Integer.parseInt(line.substring(5));
	}

	/**
	 * HTTP/1.0 makes the server close the connection after answering, which lets readAllBytes end.
	 * The whole response comes back, status line and headers included. Reads time out after 10 s.
	 */
	static String get(int port, String cookies) throws IOException
	{
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(("GET /shop/count HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n"
				+ (cookies == null ? "" : "Cookie: " + cookies + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
			return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
		} finally {
			socket.close();
		}
	}

	@Test
	void aSessionMadeOnOneMemberIsReadOnTheOther() throws Exception
	{
		// The time suffix keeps this run's system-root preference nodes apart from those of
		// earlier runs.
		String domain = "d" + System.currentTimeMillis();
		Process s1 = start(baseDir, domain, "s1");
		Process s2 = start(baseDir, domain, "s2");
		try {
			// Blocks until each child has printed its port; s1 is read first.
			int p1 = port(s1);
			int p2 = port(s2);
			String r1 = get(p1, null);
			assertTrue(r1.endsWith("count=1"), r1);
			// the cookies s1 set: the session id and the cluster cookie naming its servers
			StringBuffer cookies = new StringBuffer();
			// Set-Cookie headers are matched case-insensitively, and attributes from the first ';'
			// onward are dropped. For example "Set-Cookie: id=abc; Path=/shop" becomes "id=abc",
			// and several cookies are joined with "; ".
			String[] lines = r1.split("\r\n");
			for (int i = 0; i < lines.length; i++)
				if (lines[i].toLowerCase().startsWith("set-cookie: ")) {
					String c = lines[i].substring(12);
					cookies.append(cookies.length() == 0 ? "" : "; ").append(c.indexOf(';') < 0 ? c : c.substring(0, c.indexOf(';')));
				}
			// A count of 2 from s2 means it read the session that s1 created.
			String r2 = get(p2, cookies.toString());
			assertTrue(r2.endsWith("count=2"), r2);
		} finally {
			// Closing the input streams ends each child's wait loop. A child not gone within 30 s
			// is killed.
			s1.getOutputStream().close();
			s2.getOutputStream().close();
			if (!s1.waitFor(30, TimeUnit.SECONDS))
				s1.destroyForcibly();
			if (!s2.waitFor(30, TimeUnit.SECONDS))
				s2.destroyForcibly();
		}
	}
}
