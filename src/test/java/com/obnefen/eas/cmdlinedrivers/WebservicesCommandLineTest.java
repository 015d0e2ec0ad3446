/*
 * Exercises the ws command group from one install image laid out before all tests. layOutImage
 * also runs createwsdl once for the sample interface, and several tests reuse that WSDL. Archives
 * are built on demand: servletWar and clientWar build theirs once and reuse it, while
 * calcEjbEndpoint builds a fresh one per name. Results are checked either as files, since most
 * archives are written as folders, or by parsing them in this JVM with DeploymentParser on a
 * Volume root. That parsing relies on the install folder property set before any test runs.
 * Because the shared archives are built lazily, tests that use them don't depend on run order.
 */
package com.obnefen.eas.cmdlinedrivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.web.container.EjbWebServiceInstallerImpl;
import com.obnefen.jaxrpc.sample.Calc;
import com.obnefen.util.dir.Volume;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The `eas ws` jobs, run through bin/eas of an install image. The sample service endpoint
 * interface (com.obnefen.jaxrpc.sample.Calc) is on the image's class path.
 */
public class WebservicesCommandLineTest
{
	@TempDir
	static File tmp;

	static InstallImage image;

	/** Made by `ws createwsdl`. */
	static File wsdl;

	@BeforeAll
	static void layOutImage() throws Exception
	{
		image = new InstallImage(new File(tmp, "install"));
		// for the model builder (DeploymentParser) in this JVM
		System.setProperty("obnefen.install.dir", image.dir.getPath());
		// Made once here and only read by the tests, which never run createwsdl again.
		wsdl = new File(tmp, "calc.wsdl");
		// The -location URL becomes the service address written into the WSDL; nothing connects to
		// port 1.
		InstallImage.Result r = image.eas("ws", "createwsdl", "-location", "http://127.0.0.1:1/calc", Calc.class.getName(), wsdl.getPath());
		assertEquals(0, r.exit, r.toString());
	}

	@Test
	void createwsdlWritesTheServiceOfARemoteInterface() throws Exception
	{
		String text = read(wsdl);
		// The portType is named after the interface, and its operation after the interface's
		// method move.
		assertTrue(text.contains("<wsdl:portType name=\"Calc\">"), text);
		assertTrue(text.contains("<wsdl:operation name=\"move\""), text);
		assertTrue(text.contains("location=\"http://127.0.0.1:1/calc\""), text);
	}

	@Test
	void wsdl2javaWritesTheInterfacesOfAWSDLFile() throws Exception
	{
		File out = new File(tmp, "fromfile");
		// The output package folder urnTargetNamespace follows from the WSDL's target namespace,
		// urn:targetNamespace, as createclient's -pkg2ns below shows.
		InstallImage.Result r = image.eas("ws", "wsdl2java", wsdl.getPath(), out.getPath());
		assertEquals(0, r.exit, r.toString());
		String sei = read(new File(out, "urnTargetNamespace/Calc.java"));
		// The generated interface's move method takes and returns the generated Point type.
		assertTrue(sei.contains("urnTargetNamespace.Point move(urnTargetNamespace.Point"), sei);
		assertTrue(new File(out, "urnTargetNamespace/CalcService.java").isFile());
	}

	@Test
	void createclientWritesTheClientSourcesOfAWSDLFileToAnArchive() throws Exception
	{
		File jar = new File(tmp, "calc-client.jar");
		// -pkg2ns maps the package calc.client to the WSDL namespace, so the sources land under
		// calc/client. The result is a real zip file, read with ZipFile.
		InstallImage.Result r = image.eas("ws", "createclient", "-wsdlfile", wsdl.getPath(), "-pkg2ns", "calc.client=urn:targetNamespace", jar.getPath());
		assertEquals(0, r.exit, r.toString());
		try (ZipFile zip = new ZipFile(jar))
		{
			assertNotNull(zip.getEntry("calc/client/Calc.java"), r.toString());
			assertNotNull(zip.getEntry("calc/client/CalcService.java"));
		}
	}

	@Test
	void wsdl2javaReadsTheWSDLFromAnHttpURL() throws Exception
	{
		final byte[] body = Files.readAllBytes(wsdl.toPath());
		// Port 0 lets the system pick a free port, which getAddress reports below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/calc", exchange -> {
			// The body is known in advance, so its exact length is sent as the content length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			File out = new File(tmp, "fromurl");
			// The handler is registered on /calc and ignores the ?wsdl query, returning the same
			// bytes.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/calc?wsdl";
			InstallImage.Result r = image.eas("ws", "wsdl2java", url, out.getPath());
			assertEquals(0, r.exit, r.toString());
			assertTrue(new File(out, "urnTargetNamespace/Calc.java").isFile(), r.toString());
		}
		finally
		{
			// Stopped in finally so that a failed assertion doesn't leave the server running.
			server.stop(0);
		}
	}

	@Test
	void wsdl2javaBuildsTheStubsOfAnArchivesServiceRefs() throws Exception
	{
		File out = new File(tmp, "fromarchive");
		// Given an archive, wsdl2java reads its service-refs and writes both sources and a
		// compiled stub jar, named wsstubs_ plus the archive's file name plus .jar.
		InstallImage.Result r = image.eas("ws", "wsdl2java", clientWar().getPath(), out.getPath());
		assertEquals(0, r.exit, r.toString());
		// Here the package comes from the mapping file copied from the servlet archive, not from
		// the namespace-derived name used for a bare WSDL.
		assertTrue(new File(out, "com/obnefen/jaxrpc/sample/Calc.java").isFile(), r.toString());
		try (ZipFile jar = new ZipFile(new File(out, "wsstubs_client.war.jar")))
		{
			assertNotNull(jar.getEntry("com/obnefen/jaxrpc/sample/CalcService.class"), r.toString());
		}
	}

	@Test
	void aServiceRefNamesTheServiceOfItsServiceQName() throws Exception
	{
		// Checks that the prefixed service-qname in clientWar's web.xml resolves to its declared
		// namespace and local name.
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(root(clientWar()), false, null);
		assertEquals(new QName("http://sample.jaxrpc.obnefen.com", "CalcService"),
				webApp.getWebServiceReferences()[0].getServiceQName().asQName());
	}

	@Test
	void wsdl2javaBuildsTheStubsOfTheServiceRefsOfEverySessionBeanOfAnEjbJar() throws Exception
	{
		// A fresh jar, because addAServiceRefAndASecondBean edits it in place.
		File jar = calcEjbEndpoint("twobeans.jar");
		addAServiceRefAndASecondBean(jar);
		File out = new File(tmp, "fromtwobeans");
		InstallImage.Result r = image.eas("ws", "wsdl2java", jar.getPath(), out.getPath());
		assertEquals(0, r.exit, r.toString());
		// The stub jar holds the service from the first bean's ref; the second bean, which has no
		// ref, does not fail the run.
		try (ZipFile stubs = new ZipFile(new File(out, "wsstubs_twobeans.jar.jar")))
		{
			assertNotNull(stubs.getEntry("com/obnefen/jaxrpc/sample/CalcService.class"), r.toString());
		}
	}

	@Test
	void wsdl2javaReportsAMisspelledArchive() throws Exception
	{
		// This path is never created.
		File missing = new File(tmp, "missing.war");
		InstallImage.Result r = image.eas("ws", "wsdl2java", missing.getPath(), new File(tmp, "frommissing").getPath());
		assertTrue(r.out.contains("Archive file does not exist: " + missing.getAbsolutePath()), r.toString());
		// The failure must come as a plain message with a nonzero exit, without exception text.
		assertTrue(r.exit != 0 && !r.out.contains("Exception"), r.toString());
	}

	@Test
	void generatestubsBuildsTheStubJarOfAnArchive() throws Exception
	{
		// The output folder is created before the run.
		File out = new File(tmp, "stubs");
		out.mkdirs();
		InstallImage.Result r = image.eas("ws", "generatestubs", "-outputdir", out.getPath(), clientWar().getPath());
		assertEquals(0, r.exit, r.toString());
		try (ZipFile jar = new ZipFile(new File(out, "wsstubs_client.war.jar")))
		{
			assertNotNull(jar.getEntry("com/obnefen/jaxrpc/sample/Calc.class"), r.toString());
			// The jar holds the interface and a generated service implementation class, compiled.
			assertNotNull(jar.getEntry("com/obnefen/jaxrpc/sample/CalcServiceImpl.class"), r.toString());
		}
	}

	@Test
	void createserviceWritesAServletEndpointArchive() throws Exception
	{
		File war = servletWar();
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(root(war), false, null);
		PortComponent port = onlyPort(webApp.getWebServices());
		assertEquals(Calc.class, port.getServiceEndpointInterface());
		// With default options, the servlet's URL pattern is the interface's simple name.
		assertEquals("Calc", webApp.getServletMappings()[0].getURLPattern());
		assertTrue(new File(war, "WEB-INF/classes/com/obnefen/jaxrpc/sample/CalcImpl.class").isFile());
		assertTrue(new File(war, "WEB-INF/wsdl/Calc.wsdl").isFile());
	}

	@Test
	void createserviceWritesAnEjbEndpointArchive() throws Exception
	{
		File jar = calcEjbEndpoint("calcejb.jar");
		EjbJar ejbJar = (EjbJar) new DeploymentParser().ejbJar2Model(root(jar), false, null);
		// The endpoint address is Calc/Calc.
		assertEquals("Calc/Calc", ejbJar.getEjbSessionComponents()[0].getWebserviceEndpoint().getEndpointAddressURI());
		assertEquals(Calc.class, onlyPort(ejbJar.getWebServices()).getServiceEndpointInterface());
		assertTrue(new File(jar, "com/obnefen/jaxrpc/sample/CalcBean.class").isFile());
	}

	/** An EJB port whose bean has no webservice-endpoint element installs under the default context root and URL pattern. */
	@Test
	void anEjbEndpointWithoutAnEndpointElementIsInstalled() throws Exception
	{
		File jar = calcEjbEndpoint("noendpoint.jar");
		// Deletes the webservice-endpoint element from this jar's configuration file. (?s) lets .*
		// span line breaks, so the greedy match runs from the first opening tag to the last
		// closing tag.
		File conf = new File(jar, "META-INF/obnefen-app-conf.xml");
		Files.write(conf.toPath(), read(conf).replaceAll("(?s)<webservice-endpoint>.*</webservice-endpoint>", "").getBytes("UTF-8"));
		EjbJar ejbJar = (EjbJar) new DeploymentParser().ejbJar2Model(root(jar), false, null);
		EjbWebServiceInstallerImpl installer = new EjbWebServiceInstallerImpl();
		// Installs the port in this JVM with EjbWebServiceInstallerImpl, not through bin/eas.
		installer.install(ejbJar.getEjbSessionComponents()[0], onlyPort(ejbJar.getWebServices()), "noendpoint.jar", "default", null);
		// With no endpoint element, the installer uses the default context root /wsdefault and the
		// URL pattern /.
		assertEquals("/wsdefault", installer.getWebApplications()[0].getContextRoot());
		assertEquals("/", installer.getWebApplications()[0].getServletMappings()[0].getURLPattern());
	}

	/** The sample Calc as an EJB endpoint jar, made by ws createservice -type ejb. */
	File calcEjbEndpoint(String name) throws Exception
	{
		// Each caller passes its own name, so a test that edits its jar doesn't affect another's.
		File jar = new File(tmp, name);
		InstallImage.Result r = image.eas("ws", "createservice", "-type", "ejb", "-implclass", "com.obnefen.jaxrpc.sample.CalcBean",
				Calc.class.getName(), jar.getPath());
		assertEquals(0, r.exit, r.toString());
		return jar;
	}

	@Test
	void asserviceWritesAnArchiveForAnImplementationClass() throws Exception
	{
		File war = new File(tmp, "asservice.war");
		// -seiname names the interface. The WSDL and the URL pattern take the implementation
		// class's name, CalcImpl, not the interface's.
		InstallImage.Result r = image.eas("ws", "asservice", "-seiname", Calc.class.getName(), "com.obnefen.jaxrpc.sample.CalcImpl", war.getPath());
		assertEquals(0, r.exit, r.toString());
		assertTrue(new File(war, "WEB-INF/wsdl/CalcImpl.wsdl").isFile(), r.toString());
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(root(war), false, null);
		assertEquals(Calc.class, onlyPort(webApp.getWebServices()).getServiceEndpointInterface());
		assertEquals("CalcImpl", webApp.getServletMappings()[0].getURLPattern());
	}

	@Test
	void createserviceAndAsserviceAddTheirServiceToAnExistingArchive() throws Exception
	{
		File war = new File(tmp, "three.war");
		String sei = Calc.class.getName();
		// Each run adds one service to the same three.war. The third run gives its own service,
		// port and URL pattern names so they don't clash with the first two, giving three
		// mappings, three services and three WSDL files.
		String[][] runs = {
				{ "ws", "createservice", "-implclass", "com.obnefen.jaxrpc.sample.CalcStub", sei, war.getPath() },
				{ "ws", "asservice", "-seiname", sei, "com.obnefen.jaxrpc.sample.CalcImpl", war.getPath() },
				{ "ws", "createservice", "-service", "EchoService", "-port", "Echo", "-implclass", "com.obnefen.jaxrpc.sample.EchoStub",
						"-urlpattern", "Echo", sei, war.getPath() } };
		for (int i = 0; i < runs.length; i++)
		{
			InstallImage.Result r = image.eas(runs[i]);
			assertEquals(0, r.exit, r.toString());
		}
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(root(war), false, null);
		assertEquals(3, webApp.getServletMappings().length);
		assertEquals(3, webApp.getWebServices().length);
		assertTrue(new File(war, "WEB-INF/wsdl/Calc.wsdl").isFile() && new File(war, "WEB-INF/wsdl/CalcImpl.wsdl").isFile()
				&& new File(war, "WEB-INF/wsdl/Echo.wsdl").isFile());
	}

	@Test
	void generatewsdlWritesTheWSDLOfAnArchivesPorts() throws Exception
	{
		File out = new File(tmp, "generated");
		// -host and -port go into the written service address. The path Calc/Calc comes from the
		// archive itself.
		InstallImage.Result r = image.eas("ws", "generatewsdl", "-wsdloutputdir", out.getPath(), "-host", "ws.example", "-port", "8123", servletWar().getPath());
		assertEquals(0, r.exit, r.toString());
		String text = read(new File(out, "Calc.wsdl"));
		assertTrue(text.contains("location=\"http://ws.example:8123/Calc/Calc\""), text);
		assertTrue(text.contains("targetNamespace=\"http://sample.jaxrpc.obnefen.com\""), text);
	}

	@Test
	void generatewsdlReportsAMisspelledArchive() throws Exception
	{
		File missing = new File(tmp, "misspelled.war");
		InstallImage.Result r = image.eas("ws", "generatewsdl", "-wsdloutputdir", new File(tmp, "none").getPath(), missing.getPath());
		assertTrue(r.out.contains("Archive file does not exist: " + missing.getAbsolutePath()), r.toString());
		// Checks that reporting the misspelled archive does not create it as a side effect.
		assertTrue(!missing.exists(), r.toString());
	}

	@Test
	void aMissingInputFileIsReported() throws Exception
	{
		File missing = new File(tmp, "missing.wsdl");
		// A missing input file, as opposed to a missing archive, is reported with "ERROR: " and
		// the file name, and a nonzero exit.
		InstallImage.Result r = image.eas("ws", "wsdl2java", missing.getPath(), new File(tmp, "none").getPath());
		assertNotEquals(0, r.exit, r.toString());
		assertTrue(r.out.contains("ERROR: ") && r.out.contains("missing.wsdl"), r.toString());
	}

	/**
	 * Null until servletWar first builds the archive; shared by all test instances.
	 */
	static File servletWarFile;

	/**
	 * Synchronized so that concurrent callers build the archive only once; the first call runs
	 * createservice with default options.
	 */
	static synchronized File servletWar() throws Exception
	{
		if (servletWarFile == null)
		{
			File war = new File(tmp, "calc.war");
			InstallImage.Result r = image.eas("ws", "createservice", Calc.class.getName(), war.getPath());
			assertEquals(0, r.exit, r.toString());
			servletWarFile = war;
		}
		return servletWarFile;
	}

	/** A web module with a service-ref to the Calc service (WSDL and mapping from createservice). */
	static synchronized File clientWar() throws Exception
	{
		// Reuse is decided by whether the folder already exists, not by a field.
		File war = new File(tmp, "client.war");
		if (!war.exists())
		{
			File inf = new File(war, "WEB-INF");
			new File(inf, "wsdl").mkdirs();
			// Takes the WSDL and the mapping file from servletWar, so that archive is built first
			// if needed.
			Files.copy(new File(servletWar(), "WEB-INF/wsdl/Calc.wsdl").toPath(), new File(inf, "wsdl/Calc.wsdl").toPath());
			Files.copy(new File(servletWar(), "WEB-INF/mapping.xml").toPath(), new File(inf, "mapping.xml").toPath());
			// Writes a web.xml with a single service-ref to CalcService, naming the copied WSDL
			// and mapping file.
			Files.write(new File(inf, "web.xml").toPath(), ("<?xml version=\"1.0\"?>\n"
					+ "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\">\n"
					+ "  <service-ref>\n"
					+ "    <service-ref-name>service/Calc</service-ref-name>\n"
					+ "    <service-interface>javax.xml.rpc.Service</service-interface>\n"
					+ "    <wsdl-file>WEB-INF/wsdl/Calc.wsdl</wsdl-file>\n"
					+ "    <jaxrpc-mapping-file>WEB-INF/mapping.xml</jaxrpc-mapping-file>\n"
					+ "    <service-qname xmlns:ns=\"http://sample.jaxrpc.obnefen.com\">ns:CalcService</service-qname>\n"
					+ "    <port-component-ref><service-endpoint-interface>" + Calc.class.getName() + "</service-endpoint-interface></port-component-ref>\n"
					+ "  </service-ref>\n"
					+ "</web-app>\n").getBytes("UTF-8"));
		}
		return war;
	}

	static com.obnefen.util.dir.DirHandle root(File archive) throws Exception
	{
		// Opens the folder or file as a volume with empty properties; DeploymentParser reads the
		// archive from its root folder.
		return Volume.openVolume(archive, new Properties()).getRootDir();
	}

	static PortComponent onlyPort(WebService[] webServices)
	{
		// Fails unless there is exactly one service with exactly one port.
		assertEquals(1, webServices.length);
		PortComponent[] ports = webServices[0].getPortComponents();
		assertEquals(1, ports.length);
		return ports[0];
	}

	/**
	 * Gives the session bean of an ejb jar made by `ws createservice -type ejb` a service-ref to
	 * its own service, and adds a second session bean without one after it.
	 */
	public static void addAServiceRefAndASecondBean(File jar) throws Exception
	{
		File ejbJarXml = new File(jar, "META-INF/ejb-jar.xml");
		String xml = read(ejbJarXml);
		// The first session element, from its opening tag through the end of its first closing
		// tag.
		String session = xml.substring(xml.indexOf("<session>"), xml.indexOf("</session>") + "</session>".length());
		String ref = "<service-ref><service-ref-name>service/Calc</service-ref-name><service-interface>javax.xml.rpc.Service</service-interface>"
				+ "<wsdl-file>META-INF/wsdl/Calc.wsdl</wsdl-file><jaxrpc-mapping-file>META-INF/mapping.xml</jaxrpc-mapping-file>"
				+ "<service-qname xmlns:ns=\"http://sample.jaxrpc.obnefen.com\">ns:CalcService</service-qname></service-ref>";
		// Replaces that element with itself plus the ref before its closing tag, followed by a
		// copy of the original element without the ref, renamed from CalcBeanWebService to Other.
		Files.write(ejbJarXml.toPath(), xml.replace(session, session.replace("</session>", ref + "</session>")
				+ session.replace("<ejb-name>CalcBeanWebService</ejb-name>", "<ejb-name>Other</ejb-name>")).getBytes("UTF-8"));
	}

	static String read(File file) throws Exception
	{
		// Reads a whole file as UTF-8 text.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
