/*
 * Deploys a generated web application through the deployment parser and checks the servlets it
 * yields. writeWar lays out a directory holding a WSDL generated from the Calc interface, a
 * web.xml, a webservices.xml and a mapping file. deploy parses that tree into an
 * EasWebApplication, gives it a context root and a web service installer, and initializes it. call
 * then drives a servlet with proxied request and response objects and returns the status and body
 * text. A second test builds the model by hand to check how an implementation class that cannot be
 * loaded is reported.
 */
package com.obnefen.jaxrpc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.metamodel.impl.DefaultPortComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultServletComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultServletReference;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.web.container.EasWebApplication;
import com.obnefen.eas.web.metamodel.WebMetaModelFactory;
import com.obnefen.eas.web.webservices.DefaultWebServiceInstaller;
import com.obnefen.jaxrpc.metamodel.builder.DefaultServiceEndpointInterfaceReader;
import com.obnefen.jaxrpc.metamodel.builder.WSDLConfigData;
import com.obnefen.jaxrpc.sample.Calc;
import com.obnefen.jaxrpc.wsdl.fromjava.generator.WSDL4JWriter;
import com.obnefen.util.dir.Volume;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A servlet web service, set up the way the web container sets up a web application
 * (ReflectiveWebContainer.addWebApplication: the container's model factory, the web service
 * installer, init): the port's servlet becomes a JAXRPCServlet that answers SOAP calls, and the
 * WSDL provider servlet beside it serves the WSDL with the address of the request.
 */
class JAXRPCServletTest
{
	/**
	 * JUnit creates a fresh temporary directory for each test; it holds the war tree and, when
	 * none is given, serves as the install directory.
	 */
	@TempDir
	File dir;

	@Test
	void aServletPortAnswersSOAPCallsAndServesItsWSDL() throws Exception
	{
		// Set only when absent, so a value passed to the JVM is kept; otherwise the temporary
		// directory is used.
		if (System.getProperty("obnefen.install.dir") == null)
			System.setProperty("obnefen.install.dir", dir.getPath());
		EasWebApplication app = deploy(writeWar());

		// The servlet found under /Calc must be a JAXRPCServlet, not the CalcImpl class that
		// web.xml names.
		Servlet endpoint = app.getComponent("CalcServlet").getInstance("/Calc");
		assertTrue(endpoint instanceof JAXRPCServlet, String.valueOf(endpoint));
		// Parameters are unqualified elements named param0 and param1 in order; arguments 2 and 3
		// are expected to come back as return 5.
		String[] answer = call(endpoint, "<ns:add xmlns:ns='urn:calc'><param0>2</param0><param1>3</param1></ns:add>", null);
		assertEquals("200", answer[0], answer[1]);
		assertTrue(answer[1].contains("<return>5</return>"), answer[1]);
		// The bean argument lists its properties label before x; with x 4 and a second argument 3
		// the answer carries x 7 and the same label, and (?s) lets the regex span line breaks.
		answer = call(endpoint, "<ns:move xmlns:ns='urn:calc'><param0><label>pt</label><x>4</x></param0><param1>3</param1></ns:move>", null);
		assertTrue(answer[1].matches("(?s).*<return><label>pt</label><x>7</x></return>.*"), answer[1]);
		// Repeating param0 passes an array; elements 1 and 2 come back as two return elements 2
		// and 4, directly inside the ns0-prefixed response element.
		answer = call(endpoint, "<ns:twice xmlns:ns='urn:calc'><param0>1</param0><param0>2</param0></ns:twice>", null);
		assertTrue(answer[1].contains("<return>2</return><return>4</return></ns0:twiceResponse>"), answer[1]);
		// A call that leaves out an int parameter is answered with a fault, not with a result.
		answer = call(endpoint, "<ns:add xmlns:ns='urn:calc'><param0>2</param0></ns:add>", null);
		// The 500 is recorded by the response proxy from setStatus or sendError.
		assertEquals("500", answer[0], answer[1]);
		assertTrue(answer[1].contains("<faultcode>"), answer[1]);
		// The fault text must carry the argument that was passed to fail.
		answer = call(endpoint, "<ns:fail xmlns:ns='urn:calc'><param0>no such thing</param0></ns:fail>", null);
		assertEquals("500", answer[0], answer[1]);
		assertTrue(answer[1].contains("no such thing"), answer[1]);

		Servlet provider = app.getComponent("CalcServletObnefenWSDLProvider").getInstance("/Calc/*");
		answer = call(provider, null, "/serveFile/WEB-INF/wsdl/Calc.wsdl");
		// The WSDL was generated with location localhost:8080, but the served copy must show the
		// request's Host header together with the /calc context root.
		assertTrue(answer[1].contains("location=\"http://ws.example:8123/calc/Calc\""), answer[1]);
	}

	/** A port whose implementation class cannot be loaded fails with that cause, not later with a null instance. */
	@Test
	void anImplementationClassThatCannotBeLoadedIsReported()
	{
		// The model is built directly, without a war, and names an implementation class that the
		// test expects not to load.
		DefaultWebApplication webApp = new DefaultWebApplication();
		DefaultServletComponent servlet = new DefaultServletComponent();
		servlet.setName("GoneServlet");
		servlet.setClassname("com.obnefen.jaxrpc.sample.Gone");
		webApp.addModelElement(servlet);
		DefaultServletReference servletRef = new DefaultServletReference();
		servletRef.setServletName("GoneServlet");
		DefaultPortComponent port = new DefaultPortComponent();
		port.setServiceImplBeanRef(servletRef);
		// Construction itself must fail, with the ClassNotFoundException as the cause.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new ClassServiceImplComponent(port, webApp, null, null));
		assertTrue(e.getCause() instanceof ClassNotFoundException, String.valueOf(e));
	}

	/**
	 * Builds an exploded war under the temp directory: the WSDL is generated from Calc with target
	 * namespace urn:calc, and the descriptors tie the servlet CalcServlet to the port Calc.
	 */
	File writeWar() throws Exception
	{
		File war = new File(dir, "calc.war");
		WSDLConfigData config = new WSDLConfigData();
		config.setTargetNamespace("urn:calc");
		config.setLocation("http://localhost:8080/calc/Calc");
		File wsdl = new File(war, "WEB-INF/wsdl/Calc.wsdl");
		// This mkdirs also creates WEB-INF, which the later write calls rely on, since Files.write
		// does not create missing directories.
		wsdl.getParentFile().mkdirs();
		new WSDL4JWriter(new DefaultServiceEndpointInterfaceReader().parseClass(Calc.class, config), wsdl).generate();
		// Every descriptor uses the J2EE 1.4 default namespace.
		String j2ee = " xmlns=\"http://java.sun.com/xml/ns/j2ee\"";
		write(new File(war, "WEB-INF/web.xml"), "<web-app" + j2ee + " version=\"2.4\">"
				+ "<servlet><servlet-name>CalcServlet</servlet-name><servlet-class>com.obnefen.jaxrpc.sample.CalcImpl</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>CalcServlet</servlet-name><url-pattern>/Calc</url-pattern></servlet-mapping></web-app>");
		// servlet-link names the CalcServlet from web.xml as the port's implementation bean; the
		// ns prefix of wsdl-port is declared on that same element.
		write(new File(war, "WEB-INF/webservices.xml"), "<webservices" + j2ee + " version=\"1.1\"><webservice-description>"
				+ "<webservice-description-name>CalcService</webservice-description-name><wsdl-file>WEB-INF/wsdl/Calc.wsdl</wsdl-file>"
				+ "<jaxrpc-mapping-file>WEB-INF/mapping.xml</jaxrpc-mapping-file><port-component><port-component-name>Calc</port-component-name>"
				+ "<wsdl-port xmlns:ns=\"urn:calc\">ns:Calc</wsdl-port><service-endpoint-interface>" + Calc.class.getName() + "</service-endpoint-interface>"
				+ "<service-impl-bean><servlet-link>CalcServlet</servlet-link></service-impl-bean></port-component></webservice-description></webservices>");
		// Maps the sample package to urn:calc, the same namespace the WSDL was generated with.
		write(new File(war, "WEB-INF/mapping.xml"), "<java-wsdl-mapping" + j2ee + " version=\"1.1\"><package-mapping>"
				+ "<package-type>com.obnefen.jaxrpc.sample</package-type><namespaceURI>urn:calc</namespaceURI></package-mapping></java-wsdl-mapping>");
		return war;
	}

	/**
	 * Parses the war tree into a web application model and initializes it, setting the context
	 * root, the installer and the container name before init.
	 */
	static EasWebApplication deploy(File war) throws Exception
	{
		DeploymentParser parser = new DeploymentParser();
		// The anonymous subclass's initializer sets delegate to a WebMetaModelFactory built on the
		// outer factory, so web model elements can be created.
		parser.setModelFactory(new DefaultMetaModelFactory()
		{
			{
				delegate = new WebMetaModelFactory(this);
			}
		});
		// The cast holds only if the web factory built an EasWebApplication.
		EasWebApplication app = (EasWebApplication) parser.webJar2Model(Volume.openVolume(war, new Properties()).getRootDir(), false, null);
		app.setContextRoot("/calc");
		// Both the installer and the attribute are set before init, so init finds them.
		app.setWebServiceInstaller(new DefaultWebServiceInstaller(app));
		app.setAttribute("systemContainerName", "default");
		app.init();
		return app;
	}

	/**
	 * A POST of the SOAP body (or a GET when body is null) from host ws.example:8123; the status
	 * and the answer.
	 */
	static String[] call(Servlet servlet, String body, final String pathInfo) throws Exception
	{
		// A null body means a GET with no input; otherwise the body is wrapped in a SOAP 1.1
		// envelope and encoded as UTF-8.
		final byte[] in = body == null ? null : ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A one-element array lets the lambda change the status; it stays 200 unless setStatus or
		// sendError is called.
		final int[] status = { 200 };
		// Dynamic proxy that answers the listed request methods by name; any other method returns
		// null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(JAXRPCServletTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName())
					{
					case "getMethod":
						return in == null ? "GET" : "POST";
					case "getParameterNames":
						return Collections.enumeration(Collections.emptyList());
					case "getHeader":
						// Only the Host header is answered, and the WSDL location check above
						// depends on this value.
						return "Host".equals(args[0]) ? "ws.example:8123" : null;
					case "getContentType":
						return in == null ? null : "text/xml; charset=utf-8";
					case "getInputStream":
						// Only reachable for a POST, because a null in would make the
						// ByteArrayInputStream constructor throw.
						final ByteArrayInputStream bytes = new ByteArrayInputStream(in);
						return new ServletInputStream()
						{
							// Only read() is overridden, so any other read falls back to
							// InputStream's one-byte-at-a-time defaults.
							public int read()
							{
								return bytes.read();
							}
						};
					case "getContextPath":
						return "/calc";
					case "getServletPath":
						return "/Calc";
					case "getPathInfo":
						return pathInfo;
					default:
						return null;
					}
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(JAXRPCServletTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch (m.getName())
					{
					case "getOutputStream":
						// Bytes the servlet writes go straight into out.
						return new ServletOutputStream()
						{
							public void write(int b)
							{
								out.write(b);
							}
						};
					case "getWriter":
						// The writer encodes UTF-8 into the same buffer as the output stream, so
						// either path lands in the returned body.
						return new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
					case "setStatus":
					case "sendError":
						// Both methods take the status code as their first argument.
						status[0] = ((Integer) args[0]).intValue();
						return null;
					default:
						return null;
					}
				});
		servlet.service(req, resp);
		// Element 0 is the status as text and element 1 is the body decoded as UTF-8.
		return new String[] { String.valueOf(status[0]), out.toString("UTF-8") };
	}

	static void write(File file, String text) throws Exception
	{
		// Prefixes an XML declaration, writes UTF-8 and replaces any existing file; the parent
		// directory must already exist.
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n" + text).getBytes("UTF-8"));
	}
}
