/*
 * Boots one server for the whole class. Before the boot it writes the HTTP kernlet's preferences
 * for an AJP13 port and for a second endpoint that shares the default HTTP port but is tied to a
 * host name. It then registers an "/app" handler on each endpoint that echoes a label and the
 * request scheme. Tests speak raw protocol bytes over sockets from connect, so responses are
 * checked as they appear on the wire. The static server, kernlet and ports are shared by every
 * test, and handlers added by one test stay registered for the rest of the class.
 */
package com.obnefen.eas.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP kernlet of a created domain's server booted by the harness, tried with plain sockets
 * on 127.0.0.1: its endpoints (HTTP with the access log, a virtual host, HTTPS with the domain's
 * keystore, AJP13) and `http createendpoint`/`removeendpoint` run against its MBean server.
 */
class HTTPKernletTest
{
	@TempDir
	static File baseDir;

	/**
	 * Set once in boot; the kernlet is found by its type among the kernel's kernlets.
	 */
	static ServerHarness server;
	static HTTPKernlet http;
	/**
	 * port and httpsPort come from the created domain's default endpoint preferences; ajpPort is
	 * chosen here.
	 */
	static int port, httpsPort, ajpPort;

	/**
	 * Asks the OS for an ephemeral port and closes it at once, so the number is only likely to
	 * still be free when the server binds it later.
	 */
	static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * Util keeps the paths of the first domain of a VM (see ServerHarness): when another test's
	 * domain came first, the server's config files are put where Util, and so the server, looks.
	 */
	static void configWhereUtilLooks(File domainDir) throws IOException
	{
		File util = Util.getConfigDir();
		// Runs only when Util's config directory is absent; it then copies each plain file of the
		// new domain's server config, skipping subdirectories. When the directory already exists,
		// nothing is copied.
		if (!util.exists()) {
			util.mkdirs();
			File[] files = new File(domainDir, "servers/s1/config").listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					Files.copy(files[i].toPath(), new File(util, files[i].getName()).toPath());
				}
			}
		}
	}

	/**
	 * Every response body is the label, a space and the request scheme, for example "default http"
	 * or "default https", so a test can tell which endpoint and which transport answered.
	 */
	static HTTPHandler answer(final String text)
	{
		return new HTTPHandler() {
			public void service(HTTPRequest request, HTTPResponse response) throws IOException {
				response.getWriter().print(text + " " + request.getScheme());
			}
			public void beforeWriteResponseHeader() {}
		};
	}

	@BeforeAll
	static void boot() throws Exception
	{
		// Both properties are set before createDomain and boot, so they are in place whenever the
		// server reads them.
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
		// Must come before keytool runs, because keytool writes into Util's config directory,
		// where the server looks.
		configWhereUtilLooks(domainDir);
		// a key pair in the server's keystore (domain create copies an empty one)
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "RSA", "-keystore", new File(Util.getConfigDir(), "keystore.jks").getPath(), "-storepass", "changeit",
			"-keypass", "changeit", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS").inheritIO().start();
		// Setup fails if keytool exits with a nonzero code, so HTTPS is never tried against an
		// empty keystore.
		assertEquals(0, p.waitFor());

		ObnefenPreferences httpNode = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP");
		ObnefenPreferences def = httpNode.node("endpoints/DEFAULT_ENDPOINT");
		// Read from the domain just created; 0 when the node has no value.
		port = def.getInt("httpPort", 0);
		httpsPort = def.getInt("httpsPort", 0);
		// The AJP port is set on the kernlet node, while enabling AJP is a property of the default
		// endpoint.
		ajpPort = freePort();
		httpNode.put("ajpv13Port", String.valueOf(ajpPort));
		def.put("ajpv13Enabled", "true");
		// A second endpoint on the same HTTP port, with HTTPS off, that serves requests naming its
		// virtual host.
		ObnefenPreferences vhost = httpNode.node("endpoints/VHOST");
		vhost.put("httpPort", String.valueOf(port));
		vhost.put("httpsEnabled", "false");
		vhost.put("virtualHost", "shop.example");

		// If the kernel lists more than one HTTPKernlet, the loop keeps the last one it finds.
		server = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "Security", "TCP", "HTTP");
		for (Iterator i = server.kernel().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof HTTPKernlet) {
				http = (HTTPKernlet) k;
			}
		}
		// The same path with a different label on each endpoint lets the virtual host test see
		// which endpoint served a request.
		http.addHTTPHandler("/app", "DEFAULT_ENDPOINT", answer("default"));
		http.addHTTPHandler("/app", "VHOST", answer("vhost"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Null when boot threw before the harness was assigned.
		if (server != null) server.stop();
	}

	/** An endpoint binds its socket on a pool thread after the server started; tries for 5 s. */
	static Socket connect(SocketFactory factory, int port) throws Exception
	{
		// Makes up to 51 attempts 100 ms apart and rethrows the 51st ConnectException. Other
		// IOExceptions are not retried.
		for (int i = 0; ; i++) {
			try {
				return factory.createSocket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static String exchange(Socket socket, String request) throws IOException
	{
		try {
			// Each request is HTTP/1.0 or carries Connection: close, so the server closes the
			// connection and the read loop ends at -1. The 10 s timeout bounds a server that
			// leaves the connection open.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
			InputStream in = socket.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				// Each byte becomes one char, which is ISO-8859-1 decoding, matching how the
				// request was encoded.
				sb.append((char) c);
			}
			return sb.toString();
		} finally {
			// The socket is closed even when reading fails, so every call needs a fresh socket
			// from connect.
			socket.close();
		}
	}

	@Test
	void aRequestIsAnsweredAndWrittenToTheAccessLog() throws Exception
	{
		StringWriter log = new StringWriter();
		// The appender is attached to the "AccessLog" category at INFO for this test only, and its
		// layout keeps only the message, so each captured line is exactly the access entry.
		Category accessLog = Category.getInstance("AccessLog");
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		accessLog.addAppender(appender);
		accessLog.setLevel(Level.INFO);
		try {
			String r = exchange(connect(SocketFactory.getDefault(), port), "GET /app/x?y=2 HTTP/1.0\r\n\r\n");
			assertTrue(r.startsWith("HTTP/1.1 200 OK\r\n"), r);
			assertTrue(r.endsWith("\r\n\r\ndefault http"), r);
			// The access line may be written after the response has arrived, so this waits up to
			// 100 × 50 ms for any output.
			for (int i = 0; i < 100 && log.toString().length() == 0; i++) {
				Thread.sleep(50);
			}
			String line = log.toString().trim();
			// Expects client address, two dashes, a bracketed timestamp, the quoted request line,
			// the status, and a byte count that may be negative.
			assertTrue(line.matches("127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /app/x\\?y=2 HTTP/1.0\" 200 -?\\d+"), line);
		} finally {
			accessLog.removeAppender(appender);
		}
	}

	@Test
	void aVirtualHostAnswersForItsHostName() throws Exception
	{
		// The Host header picks the endpoint: the configured virtual host reaches the "vhost"
		// handler, and an unknown host falls back to the default endpoint.
		String r = exchange(connect(SocketFactory.getDefault(), port), "GET /app HTTP/1.0\r\nHost: shop.example\r\n\r\n");
		assertTrue(r.endsWith("vhost http"), r);
		String other = exchange(connect(SocketFactory.getDefault(), port), "GET /app HTTP/1.0\r\nHost: other.example\r\n\r\n");
		assertTrue(other.endsWith("default http"), other);
	}

	/** A header name with an accented letter is sorted with the others, and the request answered. */
	@Test
	void aHeaderNameWithAnAccentedLetterIsAnswered() throws Exception
	{
		// exchange encodes in ISO-8859-1, so the accented letter goes out as a single byte above
		// 0x7F.
		String r = exchange(connect(SocketFactory.getDefault(), port), "GET /app HTTP/1.0\r\n\u00c9tage: 1\r\nHost: 127.0.0.1\r\n\r\n");
		assertTrue(r.endsWith("default http"), r);
	}

	@Test
	void httpsWithTheDomainsKeystore() throws Exception
	{
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Accepts any server chain, because the certificate generated in boot is self-signed.
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		// The default handler must print the scheme https here.
		String r = exchange(connect(ctx.getSocketFactory(), httpsPort), "GET /app HTTP/1.0\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		assertTrue(r.endsWith("default https"), r);
	}

	/** A "%" that starts no escape spoils only its own parameter, not those after it. */
	@Test
	void aMalformedEscapeSkipsOnlyItsOwnParameter() throws Exception
	{
		http.addHTTPHandler("/params", "DEFAULT_ENDPOINT", new HTTPHandler() {
			public void service(HTTPRequest request, HTTPResponse response) throws IOException {
				response.getWriter().print("b=" + request.getParameter("b"));
			}
			public void beforeWriteResponseHeader() {}
		});
		// "100%" ends with a percent sign that has no two hex digits after it, so only a is
		// dropped and b still decodes to 2.
		String r = exchange(connect(SocketFactory.getDefault(), port), "GET /params?a=100%&b=2 HTTP/1.0\r\n\r\n");
		assertTrue(r.endsWith("b=2"), r);
	}

	/** In a posted form too, a malformed escape spoils only its own parameter. */
	@Test
	void aMalformedEscapeInAFormBodySkipsOnlyItsOwnParameter() throws Exception
	{
		// Calls the parser directly on a body stream, with the length 10 of "a=100%&b=2" as the
		// second argument.
		Map m = HTTPRequestImpl.parseQueryString(new ByteArrayInputStream("a=100%&b=2".getBytes("ISO-8859-1")), 10, null);
		assertEquals("2", ((String[]) m.get("b"))[0]);
	}

	/** The last line of a chunked body needs no newline to be read. */
	@Test
	void readLineReturnsTheLastLineOfAChunkedBody() throws Exception
	{
		http.addHTTPHandler("/line", "DEFAULT_ENDPOINT", new HTTPHandler() {
			public void service(HTTPRequest request, HTTPResponse response) throws IOException {
				byte[] b = new byte[100];
				// readLine fills b and returns the byte count; a negative value, meaning nothing
				// was read, is printed as "none".
				int n = request.getInputStream().readLine(b, 0, b.length);
				response.getWriter().print("line=" + (n < 0 ? "none" : new String(b, 0, n, "ISO-8859-1")));
			}
			public void beforeWriteResponseHeader() {}
		});
		// One 5-byte chunk "hello" with no newline, then the zero-size last chunk; the handler
		// must still get the line back.
		String r = exchange(connect(SocketFactory.getDefault(), port), "POST /line HTTP/1.1\r\nHost: 127.0.0.1\r\n"
			+ "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n5\r\nhello\r\n0\r\n\r\n");
		assertTrue(r.contains("line=hello"), r);
	}

	/** HTTP dates use the English month names of RFC 1123, "Sep" in September too. */
	@Test
	void aSeptemberDateHasTheStandardMonthName()
	{
		// A September timestamp checked against RFC 1123 form: weekday, two-digit day, English
		// month abbreviation, year, time and GMT.
		assertEquals("Wed, 06 Sep 2023 11:33:20 GMT", HeaderUtil.toHeaderDate(1694000000000L));
	}

	static void writeString(DataOutputStream out, String s) throws IOException
	{
		// An AJP13 string: a 16-bit length, the bytes of s (writeBytes keeps only the low byte of
		// each char), then a terminating zero that the length does not count.
		out.writeShort(s.length());
		out.writeBytes(s);
		out.writeByte(0);
	}

	/** Sends an AJP13 forward request of a GET of uri, with no headers and no attributes. */
	static Socket ajpForward(String uri) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		// Body fields in AJP13 order: prefix code, method, protocol, URI, remote address, remote
		// host, server name, port, SSL flag, header count, then 0xff to end the attributes.
		d.writeByte(2);              // forward request
		d.writeByte(2);              // GET
		writeString(d, "HTTP/1.1");
		writeString(d, uri);
		writeString(d, "127.0.0.1");
		writeString(d, "localhost");
		writeString(d, "front.example");
		d.writeShort(80);
		d.writeByte(0);              // not SSL
		d.writeShort(0);             // no headers
		d.writeByte(0xff);           // no attributes
		Socket socket = connect(SocketFactory.getDefault(), ajpPort);
		socket.setSoTimeout(10000);
		OutputStream out = socket.getOutputStream();
		DataOutputStream packet = new DataOutputStream(out);
		// The AJP13 packet header from web server to container: magic 0x1234 and the body length,
		// followed by the body.
		packet.writeShort(0x1234);
		packet.writeShort(body.size());
		body.writeTo(out);
		out.flush();
		return socket;
	}

	@Test
	void anAjp13ForwardRequest() throws Exception
	{
		Socket socket = ajpForward("/app/x");
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int status = -1;
			StringBuffer content = new StringBuffer();
			for (int i = 0; i < 20; i++) {
				// Each container packet starts with "AB" and a 16-bit length. In AJP13, type 4
				// carries the status, type 3 a body chunk with its own length, and type 5 ends the
				// response; at most 20 packets are read.
				assertEquals('A', in.read());
				assertEquals('B', in.read());
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(data));
				int type = p.readUnsignedByte();
				if (type == 4) {
					status = p.readUnsignedShort();
				} else if (type == 3) {
					byte[] chunk = new byte[p.readUnsignedShort()];
					p.readFully(chunk);
					content.append(new String(chunk, "ISO-8859-1"));
				} else if (type == 5) {
					break;
				}
			}
			// status stays -1 when no headers packet arrived before the end.
			assertEquals(200, status);
			assertEquals("default http", content.toString());
		} finally {
			socket.close();
		}
	}

	/** An AJP13 string of len bytes (already read), then its trailing zero. */
	static String readString(DataInputStream p, int len) throws IOException
	{
		byte[] b = new byte[len];
		p.readFully(b);
		// The byte after the string must be the terminating zero.
		assertEquals(0, p.readByte());
		return new String(b);
	}

	/** The AJP13 header count covers each value of a header added twice, and a string's length is its encoded bytes. */
	@Test
	void anAjp13ResponseDeclaresEachHeaderItWrites() throws Exception
	{
		http.addHTTPHandler("/headers", "DEFAULT_ENDPOINT", new HTTPHandler() {
			public void service(HTTPRequest request, HTTPResponse response) throws IOException {
				response.setHeader("X-Place", "K\u00f8ge");
				response.addHeader("X-Tag", "a");
				response.addHeader("X-Tag", "b");
				response.getWriter().print("ok");
			}
			public void beforeWriteResponseHeader() {}
		});
		Socket socket = ajpForward("/headers");
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataInputStream p;
			do {
				// Skips the "AB" prefix and reads packets until one whose type byte is 4; p then
				// points just after that byte.
				in.skipBytes(2);
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				p = new DataInputStream(new ByteArrayInputStream(data));
			} while (p.readUnsignedByte() != 4);
			assertEquals(200, p.readUnsignedShort());
			readString(p, p.readUnsignedShort()); // status message
			StringBuffer headers = new StringBuffer();
			for (int n = p.readUnsignedShort(); n > 0; n--) {
				int name = p.readUnsignedShort();
				// A name length whose high byte is 0xA0 is an AJP13 coded header name and is shown
				// in hex; any other value is the length of a name string.
				headers.append((name & 0xff00) == 0xa000 ? Integer.toHexString(name) : readString(p, name));
				headers.append('=').append(readString(p, p.readUnsignedShort())).append(';');
			}
			// Nothing may remain after the declared number of headers, so a count lower than the
			// number of headers written fails here.
			assertEquals(0, p.available(), headers.toString());
			// Both X-Tag values must appear, and the non-ASCII value must come back intact with
			// the length it was declared with.
			assertTrue(headers.toString().contains("X-Place=K\u00f8ge;X-Tag=a;X-Tag=b;"), headers.toString());
		} finally {
			socket.close();
		}
	}

	static String out;

	/**
	 * Runs the command-line driver in this JVM against the server's management MBean server.
	 * Standard output and error share one buffer, kept in out for assertion messages, and the
	 * driver's result code is returned.
	 */
	static int eas(String[] args) throws Exception
	{
		MBeanServer mbeanServer = ((J2EEManagementService) server.kernel().getService(http, http,
			J2EEManagementService.class, null, http)).getMBeanServer();
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	@Test
	void createEndpointOpensAPortAndRemoveEndpointClosesIt() throws Exception
	{
		// Both ports come from freePort, so they are only likely to be free.
		int extraPort = freePort(), extraHttpsPort = freePort();
		// The handler is registered for EXTRA before the endpoint exists.
		http.addHTTPHandler("/app", "EXTRA", answer("extra"));
		assertEquals(0, eas(new String[] { "http", "createendpoint", "-httpport", String.valueOf(extraPort),
			"-httpsport", String.valueOf(extraHttpsPort), "EXTRA" }), out);
		// Checks only that the HTTPS port accepts a connection; no handshake is made.
		connect(SocketFactory.getDefault(), extraHttpsPort).close();
		String r = exchange(connect(SocketFactory.getDefault(), extraPort), "GET /app HTTP/1.0\r\n\r\n");
		assertTrue(r.endsWith("extra http"), r);
		assertTrue(ObnefenPreferencesManager.systemRoot().nodeExists("com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/EXTRA"));

		assertEquals(0, eas(new String[] { "http", "removeendpoint", "EXTRA" }), out);
		// After removal the kernlet must list no endpoint named EXTRA.
		assertEquals(0, http.getEndpoints("EXTRA").length);
		// a listener blocked in accept lets go of its port a moment after it is closed
		for (int p : new int[] { extraPort, extraHttpsPort }) {
			// A successful connect means the port is still open. The loop exits on the first
			// refused or reset connection and fails after 51 successful connects.
			for (int i = 0; ; i++) {
				try {
					new Socket("127.0.0.1", p).close();
				} catch (IOException refusedOrReset) {
					break;
				}
				if (i == 50) fail("port " + p + " still open");
				Thread.sleep(100);
			}
		}
	}
}
