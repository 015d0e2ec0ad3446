package com.obnefen.eas.toolcommands.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * archive deploy, update and undeploy against a fully booted created domain change what its
 * default HTTP endpoint serves: a WAR's servlet, a second version of it, a directory in place.
 */
class ArchiveDeployOnServerTest
{
	static
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
	}

	@TempDir
	File tmp;

	String out;

	int eas(MBeanServer mbeanServer, String... args)
	{
		StringWriter stdOut = new StringWriter();
		int result = Main.execute(args, mbeanServer, new PrintWriter(stdOut, true), new PrintWriter(stdOut, true));
		out = stdOut.toString();
		return result;
	}

	static String get(String port, String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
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

	static String appConf(String contextRoot)
	{
		return "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\""
				+ " \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><web-app><context-root>" + contextRoot + "</context-root>"
				+ "<endpoint>DEFAULT_ENDPOINT</endpoint></web-app></obnefen-app-conf>";
	}

	static String webXml(String name, String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "  xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">\n"
				+ "<display-name>" + name + "</display-name>\n" + body + "</web-app>\n";
	}

	/** A WAR at /hello whose servlet /hi answers its context parameter "greeting". */
	File war(String greeting, byte[] servletClass) throws Exception
	{
		File war = new File(tmp, greeting + "/hello.war");
		war.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(war));
		out.putNextEntry(new JarEntry("WEB-INF/web.xml"));
		out.write(webXml("hello", "<context-param><param-name>greeting</param-name><param-value>" + greeting
				+ "</param-value></context-param>\n"
				+ "<servlet><servlet-name>hello</servlet-name><servlet-class>hello.HelloServlet</servlet-class></servlet>\n"
				+ "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>\n")
				.getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("WEB-INF/obnefen-app-conf.xml"));
		out.write(appConf("hello").getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("WEB-INF/classes/hello/HelloServlet.class"));
		out.write(servletClass);
		out.close();
		return war;
	}

	@Test
	void deployUpdateAndUndeployChangeWhatTheServerServes() throws Exception
	{
		// The archive's classes see the server's through the system class loader (a non-kernel
		// system container's parent): the server must be on the VM's class path.
		assumeTrue(ClassLoader.getSystemClassLoader().getResource("com/obnefen/eas/api/metamodel/ModelDump.class") != null,
				"the server's classes are not on the VM's class path");
		// The bundles' Deploy classes are run with the CMP table manager of obnefen.cmp.TableManagerClass
		System.setProperty("obnefen.cmp.TableManagerClass", "com.obnefen.eas.cmp.tablehandler.SQLTableHandler");

		File src = new File(tmp, "src/hello/HelloServlet.java");
		write(src, "package hello;\n"
				+ "public class HelloServlet extends javax.servlet.http.HttpServlet {\n"
				+ "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res)\n"
				+ "      throws java.io.IOException {\n"
				+ "    res.setContentType(\"text/plain\");\n"
				+ "    res.getWriter().print(getServletContext().getInitParameter(\"greeting\"));\n"
				+ "  }\n"
				+ "}\n");
		File classes = new File(tmp, "classes");
		classes.mkdirs();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
				javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath(), src.getPath()));
		byte[] servlet = Files.readAllBytes(new File(classes, "hello/HelloServlet.class").toPath());

		File domainDir = ServerHarness.createDomain(tmp, "d1", "s1");
		ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
		try
		{
			Kernlet kernlet = (Kernlet) harness.kernel().iterator().next();
			MBeanServer mbeanServer = ((J2EEManagementService) harness.kernel().getService(kernlet, this,
					J2EEManagementService.class, null, kernlet)).getMBeanServer();
			String port = ObnefenPreferencesManager.systemRoot().node(
					"com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpPort", null);

			assertEquals(0, eas(mbeanServer, "archive", "deploy", "default", war("one", servlet).getPath()), out);
			assertEquals("one", get(port, "/hello/hi"));

			// a second version runs once archive update activates it
			assertEquals(0, eas(mbeanServer, "archive", "deploy", "-noactivation", "-version", "v2", "default",
					war("two", servlet).getPath()), out);
			assertEquals("one", get(port, "/hello/hi"));
			assertEquals(0, eas(mbeanServer, "archive", "update", "-version", "v2", "default", "hello"), out);
			assertEquals("two", get(port, "/hello/hi"));

			// a directory, served in place
			File shop = new File(tmp, "shop");
			write(new File(shop, "WEB-INF/web.xml"), webXml("shop", ""));
			write(new File(shop, "WEB-INF/obnefen-app-conf.xml"), appConf("shop"));
			write(new File(shop, "index.html"), "shop");
			assertEquals(0, eas(mbeanServer, "archive", "deploy", "-inplace", "default", shop.getPath()), out);
			assertEquals("shop", get(port, "/shop/index.html"));
			write(new File(shop, "index.html"), "shop 2");
			assertEquals("shop 2", get(port, "/shop/index.html"));

			assertEquals(0, eas(mbeanServer, "archive", "list", "default"), out);
			assertTrue(out.contains("  hello") && out.contains("  shop"), out);

			assertEquals(0, eas(mbeanServer, "archive", "undeploy", "-appversion", "v2", "default", "hello"), out);
			assertEquals("404", get(port, "/hello/hi"));
			assertEquals("shop 2", get(port, "/shop/index.html"));
		}
		finally
		{
			harness.stop();
		}
	}
}
