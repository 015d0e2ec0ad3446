/*
 * Boots one created domain for all tests and drives it through the command-line driver against its
 * MBeanServer. Tests build archives in the shared temp directory, compiling generated servlet and
 * bean sources into classes/ with the system Java compiler and packing them with their
 * descriptors. They then deploy the archives and check what comes back over plain HTTP, over HTTPS
 * with client certificates or passwords, from SOAP posts, or from a separate client JVM. Since
 * server and temp directory are static, deployed archives stay for later tests, and the EAR tests
 * go through deployGreeter, which deploys it once.
 */
package com.obnefen.eas.toolcommands.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.connector.kernlet.TestAdapter;
import com.obnefen.eas.ejb.EjbServer;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.jaxrpc.sample.Calc;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archives deployed with archive deploy, update and undeploy into the system "default" of a fully
 * booted created domain: what its default HTTP endpoint serves changes (a WAR's servlet, a second
 * version of it, a directory in place), CLIENT-CERT and DIGEST logins on its HTTPS endpoint (which
 * asks clients for certificates), and a deployed resource adapter's connection factory
 * reaches a servlet through its resource-ref, and the web service endpoints of archives written by
 * ws createservice (servlet and EJB) answer SOAP calls and ?wsdl, also from a servlet through a
 * service-ref; an EAR's stateless bean answers its WAR's servlet and JSP page and a client JVM through
 * its remote home.
 */
class ArchiveDeployOnServerTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	/**
	 * Static so that the domain, keys, sources and classes outlive single tests, as the server
	 * does.
	 */
	@TempDir
	static File tmp;

	static ServerHarness harness;

	static MBeanServer mbeanServer;

	/** The ports of the default HTTP endpoint. */
	static String port, httpsPort;

	/**
	 * The one password for every key store and every key in this class, matching what keytool
	 * below writes.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();

	static KeyStore load(File file, String type) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file))
		{
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	/** The key store with a key pair CN=&lt;alias&gt; made by keytool. */
	static KeyStore keyPair(String alias, File file, String type) throws Exception
	{
		// keytool adds an RSA key pair valid for two days, using the same store and key password.
		// inheritIO sends keytool's output to this JVM's own and leaves no pipe to fill.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-dname",
				"CN=" + alias, "-keyalg", "RSA", "-validity", "2", "-keystore", file.getPath(), "-storetype", type, "-storepass",
				"changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		return load(file, type);
	}

	String out;

	@BeforeAll
	static void boot() throws Exception
	{
		// The archive's classes see the server's through the system class loader (a non-kernel
		// system container's parent): the server must be on the VM's class path.
		assumeTrue(ClassLoader.getSystemClassLoader().getResource("com/obnefen/eas/api/metamodel/ModelDump.class") != null,
				"the server's classes are not on the VM's class path");
		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		// HTTPS: a server key pair; the certificates of clients alice and bob in the domain's
		// truststore; the endpoints on the HTTPS port ask clients for a certificate
		File config = new File(domainDir, "servers/s1/config");
		// The server's key pair localhost goes into the config's keystore.jks, which https also
		// loads later as its trust store.
		keyPair("localhost", new File(config, "keystore.jks"), "JKS");
		// The created domain's trust store gets the self-signed certificates of alice and bob,
		// whose key pairs stay in tmp/<user>.p12 for https to present.
		KeyStore trust = load(new File(config, "cacerts.jks"), "JKS");
		for (String user : new String[] { "alice", "bob" })
		{
			trust.setCertificateEntry(user, keyPair(user, new File(tmp, user + ".p12"), "PKCS12").getCertificate(user));
		}
		try (OutputStream out = new FileOutputStream(new File(config, "cacerts.jks")))
		{
			trust.store(out, PASSWORD);
		}
		// the Security kernlet's SSL default, which the endpoints take when they set none
		ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/Security/ssl")
				.put("obnefen.ssl.require_trust_in_client", "true");
		// Boots only after the key stores and the SSL preference are written, so the server starts
		// with them.
		harness = ServerHarness.boot(domainDir, "d1", "s1");
		// Any kernlet can serve as the requester for the management service, so the first child is
		// taken.
		Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
		mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, new Object(),
				J2EEManagementService.class, null, kernlet)).getMBeanServer();
		// The HTTP kernlet's DEFAULT_ENDPOINT node holds both ports as strings.
		port = ObnefenPreferencesManager.systemRoot().node(
				"com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpPort", null);
		httpsPort = ObnefenPreferencesManager.systemRoot().node(
				"com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpsPort", null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// harness stays null if the assumption skipped the class or boot failed before assigning
		// it.
		if (harness != null)
		{
			harness.stop();
		}
	}

	/**
	 * Runs one command against the booted server, with both output streams in one writer kept in
	 * out for assertion messages.
	 */
	int eas(String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	static String get(String path) throws Exception
	{
		return answer((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection());
	}

	/** The answer's text, or its status if that is not 200. */
	static String answer(HttpURLConnection c) throws Exception
	{
		// Tests compare the status as text, such as "404" after an undeploy or "401" without
		// credentials.
		if (c.getResponseCode() != 200)
		{
			return String.valueOf(c.getResponseCode());
		}
		InputStream in = c.getInputStream();
		try
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** The class file of servlet hello.&lt;name&gt; whose doGet runs the given statements. */
	static byte[] servlet(String name, String doGet) throws Exception
	{
		File src = new File(tmp, "src/hello/" + name + ".java");
		// doGet may throw only IOException, so the given statements run in a try that turns any
		// Exception into one carrying its text.
		write(src, "package hello;\n"
				+ "public class " + name + " extends javax.servlet.http.HttpServlet {\n"
				+ "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res)\n"
				+ "      throws java.io.IOException {\n"
				+ "    res.setContentType(\"text/plain\");\n"
				+ "    try {\n" + doGet + "    } catch (Exception e) { throw new java.io.IOException(e.toString()); }\n"
				+ "  }\n"
				+ "}\n");
		compile(src);
		return compiled("hello/" + name);
	}

	/** Compiles the source file into classes/, against classes/ and the test class path. */
	static void compile(File src) throws Exception
	{
		File classes = new File(tmp, "classes");
		classes.mkdirs();
		// classes/ comes first on the class path, so a source can use classes compiled earlier, as
		// GreetServlet uses greet.G. -proc:none keeps annotation processors on the class path out,
		// and run returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-nowarn", "-d", classes.getPath(), "-cp",
				classes.getPath() + File.pathSeparator + System.getProperty("java.class.path"), src.getPath()));
	}

	/** The class file of the named class, compiled into classes/. */
	static byte[] compiled(String name) throws Exception
	{
		return Files.readAllBytes(new File(tmp, "classes/" + name + ".class").toPath());
	}

	static final String DOCTYPE = "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\""
			+ " \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n";

	static String appConf(String contextRoot, String refs)
	{
		// The endpoint is always DEFAULT_ENDPOINT, and refs is placed inside web-app after it.
		return DOCTYPE + "<obnefen-app-conf><web-app><context-root>" + contextRoot
				+ "</context-root><endpoint>DEFAULT_ENDPOINT</endpoint>" + refs + "</web-app></obnefen-app-conf>";
	}

	static String webXml(String name, String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "  xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">\n"
				+ "<display-name>" + name + "</display-name>\n" + body + "</web-app>\n";
	}

	/** A jar file of the given entries: name, then text or bytes. */
	static File jar(String path, Object... entries) throws Exception
	{
		File file = new File(tmp, path);
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		// Entries come in pairs, so the array needs an even length, and a value that is neither
		// String nor byte[] fails the cast.
		for (int i = 0; i < entries.length; i += 2)
		{
			out.putNextEntry(new JarEntry((String) entries[i]));
			out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
		}
		out.close();
		return file;
	}

	/** A WAR at /&lt;name&gt; whose servlet /hi is hello.&lt;servlet&gt;. */
	static File war(String path, String name, String servlet, byte[] servletClass, String webXmlBody, String refs) throws Exception
	{
		// The file lands at tmp/<path>, and name serves as both display name and context root.
		return jar(path,
				"WEB-INF/web.xml", webXml(name, webXmlBody
						+ "<servlet><servlet-name>hi</servlet-name><servlet-class>hello." + servlet + "</servlet-class></servlet>\n"
						+ "<servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>\n"),
				"WEB-INF/obnefen-app-conf.xml", appConf(name, refs),
				"WEB-INF/classes/hello/" + servlet + ".class", servletClass);
	}

	@Test
	void deployUpdateAndUndeployChangeWhatTheServerServes() throws Exception
	{
		// The servlet prints the context parameter greeting, which each WAR version sets
		// differently.
		byte[] servlet = servlet("HelloServlet", "res.getWriter().print(getServletContext().getInitParameter(\"greeting\"));\n");
		String greeting = "<context-param><param-name>greeting</param-name><param-value>%s</param-value></context-param>\n";

		// The first version, the WAR in one/, answers one.
		assertEquals(0, eas("archive", "deploy", "default",
				war("one/hello.war", "hello", "HelloServlet", servlet, String.format(greeting, "one"), "").getPath()), out);
		assertEquals("one", get("/hello/hi"));

		// a second version runs once archive update activates it
		assertEquals(0, eas("archive", "deploy", "-noactivation", "-version", "v2", "default",
				war("two/hello.war", "hello", "HelloServlet", servlet, String.format(greeting, "two"), "").getPath()), out);
		// -noactivation deploys v2 without serving it, so the first version answers until the
		// update.
		assertEquals("one", get("/hello/hi"));
		assertEquals(0, eas("archive", "update", "-version", "v2", "default", "hello"), out);
		assertEquals("two", get("/hello/hi"));

		// a directory, served in place
		File shop = new File(tmp, "shop");
		write(new File(shop, "WEB-INF/web.xml"), webXml("shop", ""));
		write(new File(shop, "WEB-INF/obnefen-app-conf.xml"), appConf("shop", ""));
		write(new File(shop, "index.html"), "shop");
		// -inplace serves the directory itself, so the edited index.html below is served without
		// another deploy.
		assertEquals(0, eas("archive", "deploy", "-inplace", "default", shop.getPath()), out);
		assertEquals("shop", get("/shop/index.html"));
		write(new File(shop, "index.html"), "shop 2");
		assertEquals("shop 2", get("/shop/index.html"));

		assertEquals(0, eas("archive", "list", "default"), out);
		// list prints each deployed archive indented by two spaces.
		assertTrue(out.contains("  hello") && out.contains("  shop"), out);

		// After undeploying v2, the active version, /hello/hi answers 404 while shop is still
		// served.
		assertEquals(0, eas("archive", "undeploy", "-appversion", "v2", "default", "hello"), out);
		assertEquals("404", get("/hello/hi"));
		assertEquals("shop 2", get("/shop/index.html"));
	}

	/** A WAR at /&lt;name&gt; whose servlet answers its caller and query at /open and, to role user, at /secure/*. */
	static File loginWar(String name, String authMethod, String roleMapping) throws Exception
	{
		// The WAR's file is tmp/<name>.war, and replace puts the role mapping before web-app in
		// the app descriptor. The servlet Who prints the principal and the query string, each as
		// null when absent.
		return jar(name + ".war",
				"WEB-INF/web.xml", webXml(name, "<servlet><servlet-name>who</servlet-name><servlet-class>hello.Who</servlet-class></servlet>\n"
						+ "<servlet-mapping><servlet-name>who</servlet-name><url-pattern>/open</url-pattern></servlet-mapping>\n"
						+ "<servlet-mapping><servlet-name>who</servlet-name><url-pattern>/secure/*</url-pattern></servlet-mapping>\n"
						+ "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name><url-pattern>/secure/*"
						+ "</url-pattern></web-resource-collection><auth-constraint><role-name>user</role-name></auth-constraint>"
						+ "</security-constraint>\n<login-config><auth-method>" + authMethod + "</auth-method><realm-name>default"
						+ "</realm-name></login-config>\n<security-role><role-name>user</role-name></security-role>\n"),
				"WEB-INF/obnefen-app-conf.xml", appConf(name, "").replace("<web-app>", roleMapping + "<web-app>"),
				"WEB-INF/classes/hello/Who.class", servlet("Who", "res.getWriter().print(req.getUserPrincipal() + \" \" + req.getQueryString());\n"));
	}

	/** A GET of path on the HTTPS endpoint, with the certificate of user (none if null) and a password for DIGEST. */
	static String https(String path, String user, final String password) throws Exception
	{
		// A null key store gives a key manager with no key, so no client certificate is sent.
		// Otherwise the user's PKCS12 file made at boot supplies one.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(user == null ? null : load(new File(tmp, user + ".p12"), "PKCS12"), PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		// The server's own keystore.jks serves as trust store, since its localhost certificate is
		// self-signed.
		trust.init(load(new File(tmp, "d1/servers/s1/config/keystore.jks"), "JKS"));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort + path).openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		// A read stalled for 20 seconds fails the call instead of hanging the test.
		c.setReadTimeout(20000);
		// For DIGEST, the connection answers a challenge as carl with the given password.
		c.setAuthenticator(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("carl", password.toCharArray());
			}
		});
		return answer(c);
	}

	@Test
	void clientCertLoginOnTheHttpsEndpoint() throws Exception
	{
		assertEquals(0, eas("archive", "deploy", "default", loginWar("certs", "CLIENT-CERT",
				"<role-mapping><role name=\"user\"><principals><principal>CN=alice</principal></principals></role></role-mapping>").getPath()), out);
		// Only CN=alice is mapped to role user. bob's certificate is trusted but gets 403, no
		// certificate gets 401, and the unprotected /open answers with a null principal.
		assertEquals("CN=alice null", https("/certs/secure/a", "alice", null));
		assertEquals("403", https("/certs/secure/a", "bob", null));
		assertEquals("401", https("/certs/secure/a", null, null));
		assertEquals("null x=1", https("/certs/open?x=1", null, null));
	}

	@Test
	void digestLoginWithAndWithoutAQueryString() throws Exception
	{
		// The realm gets group user with member carl and password pw. The WAR maps no roles, and
		// the test expects group user to grant role user.
		assertEquals(0, eas("realm", "addgroup", "user"), out);
		assertEquals(0, eas("realm", "adduser", "carl", "pw"), out);
		assertEquals(0, eas("realm", "addmember", "user", "carl"), out);
		assertEquals(0, eas("archive", "deploy", "default", loginWar("digest", "DIGEST", "").getPath()), out);
		assertEquals("carl null", https("/digest/secure/a", null, "pw"));
		// A query string must not break the digest check, with either a right or a wrong password.
		assertEquals("carl q=1&r=2", https("/digest/secure/a?q=1&r=2", null, "pw"));
		assertEquals("401", https("/digest/secure/a", null, "bad"));
		assertEquals("401", https("/digest/secure/a?q=1", null, "bad"));
	}

	@Test
	void aDeployedResourceAdaptersConnectionFactoryReachesAServletThroughItsResourceRef() throws Exception
	{
		// The adapter's classes are nested in TestAdapter: the descriptors name them with $, the
		// generated servlet source with a dot.
		String t = TestAdapter.class.getName();
		File rar = jar("testra.rar",
				"META-INF/ra.xml", "<connector xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/connector_1_5.xsd\" version=\"1.5\">"
						+ "<display-name>testra</display-name><vendor-name>test</vendor-name><eis-type>test</eis-type>"
						+ "<resourceadapter-version>1.0</resourceadapter-version><resourceadapter>"
						+ "<resourceadapter-class>" + t + "</resourceadapter-class>"
						+ "<config-property><config-property-name>Greeting</config-property-name>"
						+ "<config-property-type>java.lang.String</config-property-type>"
						+ "<config-property-value>hello</config-property-value></config-property>"
						+ "<outbound-resourceadapter><connection-definition>"
						+ "<managedconnectionfactory-class>" + t + "$Factory</managedconnectionfactory-class>"
						+ "<connectionfactory-interface>" + t + "$ConnectionFactory</connectionfactory-interface>"
						+ "<connectionfactory-impl-class>" + t + "$ConnectionFactoryImpl</connectionfactory-impl-class>"
						+ "<connection-interface>" + t + "$Connection</connection-interface>"
						+ "<connection-impl-class>" + t + "$ConnectionImpl</connection-impl-class></connection-definition>"
						+ "<transaction-support>NoTransaction</transaction-support>"
						+ "<reauthentication-support>false</reauthentication-support></outbound-resourceadapter>"
						+ "</resourceadapter></connector>",
				"META-INF/obnefen-app-conf.xml", DOCTYPE + "<obnefen-app-conf><connector><outbound-resourceadapter><connection-definition>"
						+ "<jndi-name>eis/testra</jndi-name></connection-definition></outbound-resourceadapter>"
						+ "</connector></obnefen-app-conf>");
		// The adapter's app descriptor binds its connection definition to eis/testra.
		assertEquals(0, eas("archive", "deploy", "default", rar.getPath()), out);

		// The servlet looks its factory up under java:comp/env, gets a connection, sends through
		// it and prints the connection's class name.
		byte[] servlet = servlet("EisServlet", "      " + t + ".ConnectionFactory cf = (" + t
				+ ".ConnectionFactory) new javax.naming.InitialContext().lookup(\"java:comp/env/eis/Ref\");\n"
				+ "      " + t + ".Connection c = cf.getConnection();\n"
				+ "      c.send(\"from the servlet\");\n"
				+ "      c.close();\n"
				+ "      res.getWriter().print(c.getClass().getName());\n");
		String ref = "<resource-ref><res-ref-name>eis/Ref</res-ref-name><res-type>" + t + "$ConnectionFactory</res-type>"
				+ "<res-auth>Application</res-auth><res-sharing-scope>Shareable</res-sharing-scope></resource-ref>\n";
		// web.xml declares resource-ref eis/Ref, and the WAR's app descriptor maps it to
		// eis/testra.
		assertEquals(0, eas("archive", "deploy", "default", war("eis.war", "eis", "EisServlet", servlet, ref,
				"<resource-ref><res-ref-name>eis/Ref</res-ref-name><jndi-name>eis/testra</jndi-name></resource-ref>").getPath()), out);
		// getClass().getName() gives the binary name, with $ before the nested ConnectionImpl.
		assertEquals(t + "$ConnectionImpl", get("/eis/hi"));
	}

	/**
	 * Source of the EAR's stateless session bean, with its home and remote interfaces. Its main is
	 * the client JVM of aClientJvmFindsTwoObjectsOfAStatelessBeanIdentical. It takes the server's
	 * ORB port as its argument, looks up greet/G through IIOP naming and prints whether two
	 * created objects are identical.
	 */
	static final String GREETER = "package greet;\n"
			+ "public class G {\n"
			+ "  public interface Home extends javax.ejb.EJBHome { Greeter create() throws javax.ejb.CreateException, java.rmi.RemoteException; }\n"
			+ "  public interface Greeter extends javax.ejb.EJBObject { String greet(String name) throws java.rmi.RemoteException; }\n"
			+ "  public static class Bean implements javax.ejb.SessionBean {\n"
			+ "    public void ejbCreate() { }\n"
			+ "    public String greet(String name) { return \"hello \" + name; }\n"
			+ "    public void setSessionContext(javax.ejb.SessionContext ctx) { }\n"
			+ "    public void ejbRemove() { }\n"
			+ "    public void ejbActivate() { }\n"
			+ "    public void ejbPassivate() { }\n"
			+ "  }\n"
			+ "  /** The client JVM, \"ORBPORT\": is one object of the stateless bean identical to another? */\n"
			+ "  public static void main(String[] args) throws Exception {\n"
			+ "    java.util.Hashtable env = new java.util.Hashtable();\n"
			+ "    env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, \"com.obnefen.eas.naming.DefaultInitialContextFactory\");\n"
			+ "    env.put(javax.naming.Context.PROVIDER_URL, \"eas:iiop//localhost:\" + args[0] + \"#namingManager\");\n"
			+ "    Home home = (Home) javax.rmi.PortableRemoteObject.narrow(new javax.naming.InitialContext(env).lookup(\"greet/G\"), Home.class);\n"
			+ "    System.out.println(home.create().isIdentical(home.create()));\n"
			+ "    System.exit(0);\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * Static because JUnit makes a new instance for each test method, so the three EAR tests share
	 * one deployment whichever runs first.
	 */
	static boolean greeterDeployed;

	/**
	 * Deploys, once, greet.ear: the stateless bean greet.G (remote home at greet/G) and a WAR at
	 * /greet whose servlet /hi and page /hi.jsp call it through its ejb-ref ejb/G.
	 */
	void deployGreeter() throws Exception
	{
		if (greeterDeployed)
		{
			return;
		}
		// G.java is compiled into classes/ first, because the EJB jar takes its class files from
		// there and GreetServlet and the client JVM compile or run against them.
		File src = new File(tmp, "src/greet/G.java");
		write(src, GREETER);
		compile(src);
		String ejbJar = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\">"
				+ "<enterprise-beans><session><ejb-name>G</ejb-name><home>greet.G$Home</home><remote>greet.G$Greeter</remote>"
				+ "<ejb-class>greet.G$Bean</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
				+ "</session></enterprise-beans></ejb-jar>";
		// Nested classes are packed as class files of their own, named with $.
		File jar = jar("greet/greet.jar", "META-INF/ejb-jar.xml", ejbJar, "greet/G.class", compiled("greet/G"), "greet/G$Home.class", compiled("greet/G$Home"),
				"greet/G$Greeter.class", compiled("greet/G$Greeter"), "greet/G$Bean.class", compiled("greet/G$Bean"));
		byte[] servlet = servlet("GreetServlet", "      greet.G.Home home = (greet.G.Home) javax.rmi.PortableRemoteObject.narrow("
				+ "new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/G\"), greet.G.Home.class);\n"
				+ "      res.getWriter().print(home.create().greet(\"servlet\"));\n");
		// The WAR has no app descriptor of its own; its context root, its endpoint and the mapping
		// of ejb/G to greet/G come from the EAR's descriptor.
		File war = jar("greet/greet.war",
				"WEB-INF/web.xml", webXml("greet", "<servlet><servlet-name>hi</servlet-name><servlet-class>hello.GreetServlet</servlet-class></servlet>\n"
						+ "<servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>\n"
						+ "<ejb-ref><ejb-ref-name>ejb/G</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>greet.G$Home</home>"
						+ "<remote>greet.G$Greeter</remote></ejb-ref>\n"),
				"WEB-INF/classes/hello/GreetServlet.class", servlet,
				"hi.jsp", "<%@ page import=\"greet.G\" %><% G.Home home = (G.Home) javax.rmi.PortableRemoteObject.narrow("
						+ "new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/G\"), G.Home.class);\n"
						+ "out.print(home.create().greet(\"jsp\")); %>");
		// The EAR embeds both module files as bytes, under the names application.xml uses.
		File ear = jar("greet.ear",
				"META-INF/application.xml", "<application xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd\" version=\"1.4\">"
						+ "<display-name>greet</display-name><module><ejb>greet.jar</ejb></module>"
						+ "<module><web><web-uri>greet.war</web-uri><context-root>greet</context-root></web></module></application>",
				"META-INF/obnefen-app-conf.xml", DOCTYPE + "<obnefen-app-conf><enterprise-beans><ejb><ejb-name>G</ejb-name><jndi-name>greet/G"
						+ "</jndi-name></ejb></enterprise-beans><web-app><uri>greet.war</uri><context-root>greet</context-root>"
						+ "<endpoint>DEFAULT_ENDPOINT</endpoint><ejb-ref><ejb-ref-name>ejb/G</ejb-ref-name><jndi-name>greet/G</jndi-name>"
						+ "</ejb-ref></web-app></obnefen-app-conf>",
				"greet.jar", Files.readAllBytes(jar.toPath()),
				"greet.war", Files.readAllBytes(war.toPath()));
		assertEquals(0, eas("archive", "deploy", "default", ear.getPath()), out);
		// Set only after a successful deploy, so the next test tries again after a failed one.
		greeterDeployed = true;
	}

	/** A call on a remote stub made in the server's VM finds the bean in the same ORB. */
	@Test
	void aServletCallsABeanOfItsEarThroughItsRemoteHome() throws Exception
	{
		deployGreeter();
		assertEquals("hello servlet", get("/greet/hi"));
	}

	/** The page is compiled against the classes its WAR sees: the EAR's EJB jar's interfaces. */
	@Test
	void aJspOfTheEarsWarCallsItsBean() throws Exception
	{
		deployGreeter();
		assertEquals("hello jsp", get("/greet/hi.jsp"));
	}

	@Test
	void aClientJvmFindsTwoObjectsOfAStatelessBeanIdentical() throws Exception
	{
		deployGreeter();
		// The client JVM gets classes/ and this JVM's class path, so it can load greet.G and the
		// naming client.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(tmp, "classes").getPath() + File.pathSeparator + System.getProperty("java.class.path"), "-Dobnefen.server.port=0"));
		// It also gets EjbServer's ORB settings as system properties, and this JVM's
		// obnefen.server.port value as args[0].
		Properties p = EjbServer.orbProperties();
		for (String key : p.stringPropertyNames())
		{
			cmd.add("-D" + key + "=" + p.getProperty(key));
		}
		cmd.addAll(List.of("greet.G", System.getProperty("obnefen.server.port")));
		// Standard error goes to this JVM's own, standard input is closed at once, and the one
		// output line is read only after the client has ended.
		Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		client.getOutputStream().close();
		if (!client.waitFor(60, TimeUnit.SECONDS))
		{
			client.destroyForcibly();
			fail("the client did not end within 60 s");
		}
		// Two objects of a stateless bean created from the same home are identical.
		assertEquals("true\n", new String(client.getInputStream().readAllBytes()));
	}

	/** The answer to a SOAP call of add(2, 3) posted to the path. */
	static String add(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// An empty, quoted SOAPAction header, as SOAP 1.1 over HTTP sends it.
		c.setRequestProperty("SOAPAction", "\"\"");
		OutputStream body = c.getOutputStream();
		// The body calls add with 2 and 3 in namespace urn:calc, the namespace given to the tool
		// as -tns.
		body.write(("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
				+ "<ns:add xmlns:ns='urn:calc'><param0>2</param0><param1>3</param1></ns:add></soapenv:Body></soapenv:Envelope>")
				.getBytes("UTF-8"));
		body.close();
		return answer(c);
	}

	@Test
	void archivesOfTheWsToolsDeployAndTheirEndpointsAnswerSOAPCalls() throws Exception
	{
		// ws createservice writes calc.war as a directory, as the reads of its WEB-INF files below
		// show, and archive deploy takes that directory.
		File war = new File(tmp, "calc.war");
		assertEquals(0, eas("ws", "createservice", "-implclass", "com.obnefen.jaxrpc.sample.CalcImpl", "-contextroot", "calc",
				"-tns", "urn:calc", Calc.class.getName(), war.getPath()), out);
		assertEquals(0, eas("archive", "deploy", "default", war.getPath()), out);
		String answer = add("/calc/Calc");
		assertTrue(answer.contains("<return>5</return>"), answer);
		answer = get("/calc/Calc?wsdl");
		// The served WSDL gives the endpoint's address with the port it is reached on.
		assertTrue(answer.contains("location=\"http://127.0.0.1:" + port + "/calc/Calc\""), answer);

		// an EJB endpoint: its bean is the implementation stub the tool writes, which answers 0
		File jar = new File(tmp, "calcejb.jar");
		assertEquals(0, eas("ws", "createservice", "-type", "ejb", "-implclass", "com.obnefen.jaxrpc.sample.CalcBean",
				"-tns", "urn:calc", Calc.class.getName(), jar.getPath()), out);
		assertEquals(0, eas("archive", "deploy", "default", jar.getPath()), out);
		answer = add("/Calc/Calc");
		assertTrue(answer.contains("<ns0:addResponse><return>0</return>"), answer);

		// a servlet calls the servlet endpoint through a service-ref
		String calcClass = Calc.class.getName();
		// The servlet sets the stub's endpoint address to its own server's port, so the call
		// reaches the calc WAR deployed above, and add(20, 3) prints 23.
		byte[] servlet = servlet("CalcClient", "      javax.xml.rpc.Service service = (javax.xml.rpc.Service) new javax.naming.InitialContext()"
				+ ".lookup(\"java:comp/env/service/Calc\");\n"
				+ "      " + calcClass + " calc = (" + calcClass + ") service.getPort(" + calcClass + ".class);\n"
				+ "      ((javax.xml.rpc.Stub) calc)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, \"http://127.0.0.1:\""
				+ " + req.getServerPort() + \"/calc/Calc\");\n"
				+ "      res.getWriter().print(calc.add(20, 3));\n");
		String ref = "<service-ref><service-ref-name>service/Calc</service-ref-name>"
				+ "<service-interface>javax.xml.rpc.Service</service-interface><wsdl-file>WEB-INF/wsdl/Calc.wsdl</wsdl-file>"
				+ "<jaxrpc-mapping-file>WEB-INF/mapping.xml</jaxrpc-mapping-file>"
				+ "<service-qname xmlns:ns=\"urn:calc\">ns:CalcService</service-qname>"
				+ "<port-component-ref><service-endpoint-interface>" + calcClass + "</service-endpoint-interface></port-component-ref>"
				+ "</service-ref>\n";
		// The client WAR reuses the WSDL and JAX-RPC mapping files of the calc WAR for its
		// service-ref.
		File client = jar("client.war",
				"WEB-INF/web.xml", webXml("client", ref
						+ "<servlet><servlet-name>hi</servlet-name><servlet-class>hello.CalcClient</servlet-class></servlet>\n"
						+ "<servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>\n"),
				"WEB-INF/obnefen-app-conf.xml", appConf("client", ""),
				"WEB-INF/classes/hello/CalcClient.class", servlet,
				"WEB-INF/wsdl/Calc.wsdl", Files.readAllBytes(new File(war, "WEB-INF/wsdl/Calc.wsdl").toPath()),
				"WEB-INF/mapping.xml", Files.readAllBytes(new File(war, "WEB-INF/mapping.xml").toPath()));
		assertEquals(0, eas("archive", "deploy", "default", client.getPath()), out);
		assertEquals("23", get("/client/hi"));
	}
}
