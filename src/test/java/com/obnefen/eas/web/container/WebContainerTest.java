/*
 * Boots one server for the whole class and adds the realm users ann, bob and carl through the
 * realm command. It then builds three web applications in memory: shop, with servlets, a filter, a
 * listener, error pages, BASIC security, portlets, JSP pages and tags; members, with FORM login;
 * and vault, with DIGEST login. It also deploys a WAR in place at /q. Each test sends raw HTTP/1.0
 * requests over a socket and checks the status line, the headers or the body. Setup has to run in
 * order: realm users and the in-place deploy come first, then the container is stopped, given the
 * three applications and started again. The static server, port and appsDir are shared by every
 * test.
 */
package com.obnefen.eas.web.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.modelbuilder.DefaultTagLibLoader;
import com.obnefen.eas.portlet.api.PortletContainer;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.eas.web.metamodel.WebMetaModelFactory;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.Volume;

import java.beans.beancontext.BeanContext;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web container of the system container "default" of a created domain's server booted by the
 * harness, on the HTTP kernlet's DEFAULT_ENDPOINT, tried with plain sockets on 127.0.0.1. The web
 * applications are built with the web metamodel factory and added to the container as
 * DefaultSystemContainer adds the WARs of its repository; users are added to the server's
 * file realm with the realm commands.
 */
class WebContainerTest
{
	/**
	 * A single directory for the class, holding the domain, the in-memory applications' files and
	 * the in-place WAR q.
	 */
	@TempDir
	static File baseDir;

	/**
	 * Each in-memory application serves its content from appsDir/name. Tests also write new pages
	 * here while the server runs, and the server picks them up on request.
	 */
	static File appsDir;
	static ServerHarness server;
	/**
	 * The DEFAULT_ENDPOINT HTTP port, read from the domain's preferences before boot. It is 0 if
	 * the key is missing.
	 */
	static int port;

	public static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.setContentType("text/plain");
			res.getWriter().print("hello " + req.getPathInfo() + " " + req.getAttribute("stamp") + " " + Listener.requests);
		}
	}

	/**
	 * Counts requests in the session. encodeURL adds ";jsessionid=id" when the container rewrites
	 * URLs, and the first response of sessionByCookieAndByURL checks for that.
	 */
	public static class Counter extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			HttpSession session = req.getSession(true);
			Integer n = (Integer) session.getAttribute("n");
			n = new Integer(n == null ? 1 : n.intValue() + 1);
			session.setAttribute("n", n);
			res.getWriter().print("count=" + n + " url=" + res.encodeURL(req.getRequestURL().toString()));
		}
	}

	/**
	 * Always throws. The ServletException error-page mapping turns this into the body of
	 * /oops.html.
	 */
	public static class Failing extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
			throw new ServletException("boom");
		}
	}

	public static class Stamp implements javax.servlet.Filter {
		public void init(FilterConfig config) {}
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			req.setAttribute("stamp", "filtered");
			chain.doFilter(req, res);
		}
		public void destroy() {}
	}

	/**
	 * The static fields are read directly by the tests, which works because the server runs in
	 * this VM. requests counts every request to shop, so an exact match in
	 * servletWithFilterAndListener needs no other shop request to start between the response and
	 * the assertion.
	 */
	public static class Listener implements ServletContextListener, ServletRequestListener {
		static int requests;
		static boolean initialized;
		public void contextInitialized(ServletContextEvent e) { initialized = true; }
		public void contextDestroyed(ServletContextEvent e) {}
		public void requestInitialized(ServletRequestEvent e) { requests++; }
		public void requestDestroyed(ServletRequestEvent e) {}
	}

	/**
	 * The action copies "name" into the render parameter "who". When Portal runs both in one
	 * request, the render still sees who as null ("Hi null"), and who=Bob appears only in the URL
	 * that doInteraction returns.
	 */
	public static class Greeter extends GenericPortlet {
		public void processAction(ActionRequest req, ActionResponse res) {
			res.setRenderParameter("who", req.getParameter("name"));
		}
		protected void doView(RenderRequest req, RenderResponse res) throws IOException {
			res.getWriter().print("Hi " + req.getParameter("who"));
		}
	}

	/**
	 * The action stores the preference, and the test expects it to come back in an
	 * OBNEFEN_PORTLET_PREFS cookie. aPortletPreferenceWithACommaIsReadBackWhole sends a value
	 * containing a comma and expects to read it back whole.
	 */
	public static class Remember extends GenericPortlet {
		public void processAction(ActionRequest req, ActionResponse res) throws PortletException, IOException {
			req.getPreferences().setValue("who", req.getParameter("name"));
			req.getPreferences().store();
		}
		protected void doView(RenderRequest req, RenderResponse res) throws IOException {
			res.getWriter().print("Hi " + req.getPreferences().getValue("who", null));
		}
	}

	/**
	 * init always fails. Portal wraps the resulting PortletException in a ServletException, which
	 * goes to the /oops.html error page.
	 */
	public static class Picky extends GenericPortlet {
		public void init() throws PortletException {
			throw new PortletException("no greeting configured");
		}
		protected void doView(RenderRequest req, RenderResponse res) throws IOException {
			res.getWriter().print("Hi");
		}
	}

	/**
	 * The servlet context of /shop is cast to PortletContainer, so this relies on the container's
	 * context object being one. The portlet defaults to "greeter" and the window id is always
	 * "w1". An action runs only when "name" is present, and the render always runs after it.
	 */
	public static class Portal extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
			PortletContainer portlets = (PortletContainer) getServletContext().getContext("/shop");
			String portlet = req.getParameter("portlet") == null ? "greeter" : req.getParameter("portlet");
			try {
				if (req.getParameter("name") != null) {
					PortletURL url = portlets.doInteraction(null, req, res, portlet, "w1", PortletMode.VIEW);
					res.getWriter().print("render-url=" + url + "\n");
				}
				portlets.getMarkup(null, req, res, portlet, "w1", PortletMode.VIEW);
			} catch (PortletException e) {
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Creates missing parent directories and replaces any existing file. Used both in setup and by
	 * tests that rewrite pages while the server runs.
	 */
	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/**
	 * Util keeps the paths of the first domain of a VM (see ServerHarness): when another test's
	 * domain came first, the server's config files are put where Util, and so the server, looks.
	 */
	static void configWhereUtilLooks(File domainDir) throws IOException
	{
		// The copy happens only when Util's config directory does not exist yet. If it already
		// exists, it is left untouched. Only plain files at the top level of servers/s1/config are
		// copied, not subdirectories.
		File util = Util.getConfigDir();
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
	 * Each application gets appsDir/name as its content root and appsDir/name-work as its
	 * application root directory. The class loader's parent is the test's loader, so nested
	 * servlet, filter and portlet classes such as Hello resolve.
	 */
	static EasWebApplication createApp(MetaModelFactory f, String name, String contextRoot) throws Exception
	{
		EasWebApplication app = (EasWebApplication) new WebMetaModelFactory(f).createWebApplication();
		app.setName(name);
		app.setURI(name + ".war");
		app.setDisplayName(name);
		app.setContextRoot(contextRoot);
		app.setSpecVersion("2.4");
		File root = new File(appsDir, name);
		File work = new File(appsDir, name + "-work");
		root.mkdirs();
		work.mkdirs();
		app.setRootDir(Volume.openVolume(root, null).getRootDir());
		app.setApplicationRootDir(Volume.openVolume(work, null).getRootDir());
		app.setClassLoader(new com.obnefen.util.dir.DirHandleClassLoader(WebContainerTest.class.getClassLoader()));
		return app;
	}

	static void addServlet(MetaModelFactory f, EasWebApplication app, String name, Class cls, String pattern)
	{
		ServletComponent s = f.createServletComponent();
		s.setName(name);
		s.setClassname(cls.getName());
		s.setServletClass(cls);
		app.addModelElement(s);
		ServletMapping m = f.createServletMapping();
		m.setName(name);
		m.setURLPattern(pattern);
		app.addModelElement(m);
	}

	/**
	 * Protects the pattern for the role "user". The setup puts bob and carl in the realm group of
	 * that name, so they are the ones expected to get in to members and vault.
	 */
	static void protect(MetaModelFactory f, EasWebApplication app, String pattern)
	{
		SecurityRole role = f.createSecurityRole();
		role.setName("user");
		app.addModelElement(role);
		SecurityConstraint sc = f.createSecurityConstraint();
		WebResourceCollection wrc = f.createWebResourceCollection();
		wrc.setName("protected");
		wrc.setUrlPatterns(new String[] {pattern});
		sc.addModelElement(wrc);
		AuthConstraint ac = f.createAuthConstraint();
		ac.addSecurityRole(role);
		sc.addModelElement(ac);
		app.addModelElement(sc);
	}

	/**
	 * Uses HTTP/1.0 so the server closes the connection after replying, which lets the read loop
	 * stop at end of stream. Each line in headers must end with "\r\n". Content-Length is
	 * body.length(), which equals the byte count only for single-byte ISO-8859-1 text such as
	 * these form bodies. The 10 s timeout makes a hung server fail the test instead of blocking
	 * it.
	 */
	static String request(String method, String uri, String headers, String body) throws IOException
	{
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			String req = method + " " + uri + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n" + headers;
			if (body != null) {
				req += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
			} else {
				// With no body, this blank line ends the header block.
				req += "\r\n";
			}
			socket.getOutputStream().write(req.getBytes("ISO-8859-1"));
			InputStream in = socket.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			// Bytes are read one at a time and turned directly into chars, which matches
			// ISO-8859-1. The returned string holds the status line, the headers and the body.
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			return sb.toString();
		} finally {
			socket.close();
		}
	}

	@BeforeAll
	static void boot() throws Exception
	{
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		// development mode: the applications run servlets by class name at /servlet/*
		System.setProperty("obnefen.development.mode", "true");
		System.setProperty("obnefen.local.host", "127.0.0.1");
		System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
		System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.obnefen.rmi.impl.PortableRemoteObjectImpl");
		System.setProperty("javax.rmi.CORBA.UtilClass", "com.obnefen.rmi.impl.UtilImpl");
		File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
		configWhereUtilLooks(domainDir);
		appsDir = new File(baseDir, "apps");
		// The port is read from preferences written by createDomain, before the server starts.
		port = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").getInt("httpPort", 0);
		server = ServerHarness.boot(domainDir, "d1", "s1");
		// users of the server's file realm "default", as the realm commands add them
		String[][] commands = { {"addgroup", "user"}, {"addgroup", "admin"}, {"adduser", "ann", "secret"}, {"addmember", "admin", "ann"},
			{"adduser", "bob", "pw"}, {"addmember", "user", "bob"}, {"adduser", "carl", "pw"}, {"addmember", "user", "carl"} };
		// The MBean server comes from the J2EEManagementService, requested with the kernel's first
		// child in each kernlet argument. Main.execute then runs the realm commands against it
		// inside this VM.
		Kernlet kernlet = (Kernlet) server.kernel().iterator().next();
		MBeanServer mbeanServer = ((J2EEManagementService) server.kernel().getService(kernlet, kernlet,
			J2EEManagementService.class, null, kernlet)).getMBeanServer();
		for (int i = 0; i < commands.length; i++) {
			// Turns, for example, {"adduser", "ann", "secret"} into {"realm", "adduser", "ann",
			// "secret"}.
			String[] args = new String[commands[i].length + 1];
			args[0] = "realm";
			System.arraycopy(commands[i], 0, args, 1, commands[i].length);
			StringWriter out = new StringWriter();
			assertEquals(0, Main.execute(args, mbeanServer, new PrintWriter(out, true), new PrintWriter(out, true)), out.toString());
		}

		MetaModelFactory f = new DefaultMetaModelFactory();
		EasWebApplication app = createApp(f, "shop", "/shop");
		write(new File(appsDir, "shop/index.html"), "<h1>welcome</h1>");
		write(new File(appsDir, "shop/notfound.html"), "no such page");
		write(new File(appsDir, "shop/oops.html"), "it broke");
		addServlet(f, app, "hello", Hello.class, "/hello/*");
		addServlet(f, app, "counter", Counter.class, "/count");
		addServlet(f, app, "failing", Failing.class, "/fail");
		Filter filter = f.createFilter();
		filter.setName("stamp");
		filter.setFilterClass(Stamp.class);
		app.addModelElement(filter);
		FilterMapping fm = f.createFilterMapping();
		fm.setFilter(filter);
		fm.setUrlPattern("/hello/*");
		app.addFilterMapping(fm);
		app.addListenerClass(Listener.class);
		app.addWelcomeFile("index.html");
		// A 404 shows /notfound.html, and a ServletException, whether from Failing or from a
		// failing portlet, shows /oops.html.
		app.addErrorPageMapping(new Integer(404), "/notfound.html");
		app.addErrorPageMapping(ServletException.class, "/oops.html");
		// BASIC login against the realm "default". The constraint below lets in only the admin
		// role, and of the users added, only ann is in the admin group.
		app.setAuthMethod("BASIC");
		app.setRealmName("default");
		addServlet(f, app, "secret", Hello.class, "/secure/*");
		SecurityRole role = f.createSecurityRole();
		role.setName("admin");
		app.addModelElement(role);
		SecurityConstraint sc = f.createSecurityConstraint();
		WebResourceCollection wrc = f.createWebResourceCollection();
		wrc.setName("secure");
		wrc.setUrlPatterns(new String[] {"/secure/*"});
		sc.addModelElement(wrc);
		AuthConstraint ac = f.createAuthConstraint();
		ac.addSecurityRole(role);
		sc.addModelElement(ac);
		app.addModelElement(sc);
		// Portlet components are created directly from the container implementation class, not
		// through the factory.
		PortletComponent portlet = new com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent();
		portlet.setName("greeter");
		portlet.setPortletClass(Greeter.class);
		portlet.setTitle("Greeter");
		app.addModelElement(portlet);
		PortletComponent remember = new com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent();
		remember.setName("remember");
		remember.setPortletClass(Remember.class);
		remember.setTitle("Remember");
		app.addModelElement(remember);
		PortletComponent picky = new com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent();
		picky.setName("picky");
		picky.setPortletClass(Picky.class);
		picky.setTitle("Picky");
		app.addModelElement(picky);
		addServlet(f, app, "portal", Portal.class, "/portal");
		// JSP pages, compiled on their first request; the deployment reads TLDs with this loader
		app.setTagLibLoader(new DefaultTagLibLoader());
		// Both directories are resolved under the working directory. They are set before the
		// in-place deploy and the first JSP request, both of which read descriptors.
		System.setProperty("obnefen.xsd.dir", new File("install/lib/xsd").getAbsolutePath());
		System.setProperty("obnefen.dtd.dir", new File("install/lib/dtd").getAbsolutePath());
		// For who=Al this gives "Hi Al 42 [2] 7 7 yes". twice(21) is 42. The statically included
		// part.jsp shares the page's local variable who and prints its length, 2. The bean's time
		// is set to 7 and then read back. ${1 + 2 * 3} is 7, and param.who equals 'Al'.
		write(new File(appsDir, "shop/page.jsp"), "<%@ page import=\"java.util.*\" %><%! int twice(int x) { return 2 * x; } %>"
			+ "<% String who = request.getParameter(\"who\"); %>Hi <%= who %> <%= twice(21) %>"
			+ "<%@ include file=\"inc/part.jsp\" %>"
			+ "<jsp:useBean id=\"d\" class=\"java.util.Date\"><jsp:setProperty name=\"d\" property=\"time\" value=\"7\"/></jsp:useBean>"
			+ "<jsp:getProperty name=\"d\" property=\"time\"/> ${1 + 2 * 3} ${param.who == 'Al' ? \"yes\" : \"no\"}");
		write(new File(appsDir, "shop/inc/part.jsp"), " [<%= who.length() %>] ");
		write(new File(appsDir, "shop/WEB-INF/t.tld"), "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-jsptaglibrary_2_0.xsd\" version=\"2.0\">"
			+ "<tlib-version>1.0</tlib-version><short-name>t</short-name>"
			+ "<tag><name>hello</name><tag-class>com.obnefen.eas.web.container.HelloTag</tag-class><body-content>scriptless</body-content>"
			+ "<attribute><name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag>"
			+ "<function><name>up</name><function-class>com.obnefen.eas.web.container.HelloTag</function-class>"
			+ "<function-signature>java.lang.String up(java.lang.String)</function-signature></function></taglib>");
		// A tag file with a required attribute. Inside tags.jsp, <g:greet who="Cy">,
		// ${param.who}</g:greet> prints "Hi Cy, Al!" for who=Al.
		write(new File(appsDir, "shop/WEB-INF/tags/greet.tag"), "<%@ attribute name=\"who\" required=\"true\" %>Hi ${who}<jsp:doBody/>!");
		// For who=Al the expected body is "AL [hello Al:2] Hi Cy, Al!". The EL function up gives
		// AL, and HelloTag wraps its evaluated body ${1 + 1} in brackets.
		write(new File(appsDir, "shop/tags.jsp"), "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %><%@ taglib prefix=\"g\" tagdir=\"/WEB-INF/tags\" %>"
			+ "${t:up(param.who)} <t:hello name=\"${param.who}\">${1 + 1}</t:hello> <g:greet who=\"Cy\">, ${param.who}</g:greet>");
		// A page in XML syntax. The scriptlet sets n to 3 and the expression prints 6. The
		// whitespace between elements does not reach the output, which must be exactly "<p>n=6
		// Al</p>".
		write(new File(appsDir, "shop/x.jsp"), "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">\n"
			+ "  <jsp:scriptlet>int n = 3;</jsp:scriptlet>\n  <p>n=<jsp:expression>n * 2</jsp:expression> ${param.who}</p>\n</jsp:root>");

		EasWebApplication members = createApp(f, "members", "/members");
		write(new File(appsDir, "members/login.html"), "please log in");
		write(new File(appsDir, "members/error.html"), "login failed");
		write(new File(appsDir, "members/secure/a.html"), "members only");
		// FORM login: unauthenticated requests see login.html, and failed logins are redirected to
		// error.html.
		members.setAuthMethod("FORM");
		members.setFormLoginPage("/login.html");
		members.setFormErrorPage("/error.html");
		protect(f, members, "/secure/*");
		EasWebApplication vault = createApp(f, "vault", "/vault");
		write(new File(appsDir, "vault/secure/a.html"), "vault content");
		// DIGEST login with the same "user" role constraint. Only carl's credentials are used
		// against it.
		vault.setAuthMethod("DIGEST");
		protect(f, vault, "/secure/*");

		// a WAR deployed in place (first: the deploy restarts the system container; its sessions
		// end with the container's stop below), whose pages forward with a query and include with
		// a jsp:param
		String noSession = "<%@ page session=\"false\" %>";
		// A directory laid out as a WAR. Its context root "q" comes from obnefen-app-conf.xml, and
		// each of its pages turns sessions off so no session cookie is involved.
		File q = new File(baseDir, "q");
		write(new File(q, "WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee web-app_2_4.xsd\" version=\"2.4\"/>");
		write(new File(q, "WEB-INF/obnefen-app-conf.xml"), "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application Descriptor1.0//EN\" \"obnefen-app-conf_1_0.dtd\">"
			+ "<obnefen-app-conf><web-app><context-root>q</context-root></web-app></obnefen-app-conf>");
		write(new File(q, "echo.jsp"), noSession + "${param.a} ${paramValues.p[0]}");
		// The forward's query a=fwd takes precedence over the caller's a=top. p is absent, so echo
		// prints "fwd ".
		write(new File(q, "fwd.jsp"), noSession + "<% request.getRequestDispatcher(\"/echo.jsp?a=fwd\").forward(request, response); %>");
		// The include keeps the caller's a=top and adds p=v, so echo prints "top v".
		write(new File(q, "inc.jsp"), noSession + "<jsp:include page=\"echo.jsp\"><jsp:param name=\"p\" value=\"v\"/></jsp:include>");
		StringWriter out = new StringWriter();
		assertEquals(0, Main.execute(new String[] {"archive", "deploy", "-inplace", "default", q.getPath()}, mbeanServer,
			new PrintWriter(out, true), new PrintWriter(out, true)), out.toString());

		// As DefaultSystemContainer does: modules are added between the container's init and start.
		WebContainer container = webContainer("default");
		// After stop, the three in-memory applications are added, and start brings them up
		// together with the container's existing applications, such as q.
		container.stop();
		container.addWebApplication(app);
		container.addWebApplication(members);
		container.addWebApplication(vault);
		container.start();
	}

	/** The web container DefaultSystemContainer made in the named system container. */
	static WebContainer webContainer(String systemContainer)
	{
		// Finds the DefaultSystemManager among the kernel's children, then the named system
		// container, and walks that container's children as a BeanContext. The first
		// ReflectiveWebContainer found is returned.
		for (Iterator i = server.kernel().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof DefaultSystemManager) {
				SystemContainer sc = ((DefaultSystemManager) k).getSystemContainer(systemContainer);
				for (Iterator j = ((BeanContext) sc).iterator(); j.hasNext();) {
					Object c = j.next();
					if (c instanceof ReflectiveWebContainer) {
						return (WebContainer) c;
					}
				}
			}
		}
		// The harness's skipped list is included to help explain why no web container is present.
		throw new IllegalStateException("no web container in system container " + systemContainer + "; skipped: " + server.skipped());
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (server != null) server.stop();
	}

	static String get(String uri, String headers) throws IOException
	{
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			// A GET with no body. headers may be empty, or one or more lines each ending in
			// "\r\n", and the final "\r\n" ends the header block.
			socket.getOutputStream().write(("GET " + uri + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
			InputStream in = socket.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			return sb.toString();
		} finally {
			socket.close();
		}
	}

	static String header(String response, String name)
	{
		// The (?im) flags make the match case-insensitive and let ^ match at the start of each
		// line. The first matching line wins, and null means no line matched.
		Matcher m = Pattern.compile("(?im)^" + name + ": ([^\r\n]*)").matcher(response);
		return m.find() ? m.group(1) : null;
	}

	/** The name=value part of the response's Set-Cookie header, to send back in a Cookie header. */
	static String cookie(String response)
	{
		String c = header(response, "Set-Cookie");
		// For example, "JSESSIONID=abc; Path=/members" becomes "JSESSIONID=abc". A header without
		// ';' is returned whole.
		return c.substring(0, c.indexOf(';') == -1 ? c.length() : c.indexOf(';'));
	}

	@Test
	void staticFilesWelcomeFileAndETag() throws Exception
	{
		String r = get("/shop/index.html", "");
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		assertTrue(r.endsWith("<h1>welcome</h1>"), r);
		String etag = header(r, "ETag");
		assertTrue(etag != null, r);
		// Sends back both validators from the first response, so an unchanged file must give 304.
		String r304 = get("/shop/index.html", "If-None-Match: " + etag + "\r\nIf-Modified-Since: " + header(r, "Last-Modified") + "\r\n");
		assertTrue(r304.startsWith("HTTP/1.1 304"), r304);
		String welcome = get("/shop/", "");
		assertTrue(welcome.endsWith("<h1>welcome</h1>"), welcome);
		// Without the trailing slash, the context root is redirected with 302 rather than served.
		// With the slash, the welcome file is served.
		String redirect = get("/shop", "");
		assertTrue(redirect.startsWith("HTTP/1.1 302"), redirect);
	}

	@Test
	void aModifiedSinceDateAloneGives304() throws Exception
	{
		String r = get("/shop/index.html", "");
		// This time only the Last-Modified date is sent back, with no ETag.
		String r304 = get("/shop/index.html", "If-Modified-Since: " + header(r, "Last-Modified") + "\r\n");
		assertTrue(r304.startsWith("HTTP/1.1 304"), r304);
	}

	@Test
	void servletWithFilterAndListener() throws Exception
	{
		String r = get("/shop/hello/x", "");
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		assertTrue(r.endsWith("hello /x filtered " + Listener.requests), r);
		assertTrue(Listener.initialized);
	}

	@Test
	void sessionByCookieAndByURL() throws Exception
	{
		String r1 = get("/shop/count", "");
		assertTrue(r1.contains("count=1"), r1);
		String cookie = header(r1, "Set-Cookie");
		assertTrue(cookie.startsWith("JSESSIONID="), r1);
		// Takes the id from between "JSESSIONID=" and the first ';', or from the rest of the
		// header if there is no ';'.
		String id = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';') == -1 ? cookie.length() : cookie.indexOf(';'));
		String r2 = get("/shop/count", "Cookie: JSESSIONID=" + id + "\r\n");
		assertTrue(r2.contains("count=2"), r2);
		assertTrue(r1.contains(";jsessionid=" + id), r1);
		// The id travels only as a path parameter here, with no Cookie header, and still resumes
		// the session: count goes from 2 to 3.
		String r3 = get("/shop/count;jsessionid=" + id, "");
		assertTrue(r3.contains("count=3"), r3);
	}

	@Test
	void errorPages() throws Exception
	{
		String r = get("/shop/missing.html", "");
		assertTrue(r.startsWith("HTTP/1.1 404"), r);
		assertTrue(r.endsWith("no such page"), r);
		String r2 = get("/shop/fail", "");
		assertTrue(r2.endsWith("it broke"), r2);
	}

	@Test
	void basicLogin() throws Exception
	{
				String r = get("/shop/secure/a", "");
		assertTrue(r.startsWith("HTTP/1.1 401"), r);
		assertTrue(header(r, "WWW-Authenticate") != null, r);
		// The password is wrong, so the server has to answer with another 401 rather than 200 or
		// 403.
		String wrong = get("/shop/secure/a", "Authorization: Basic " + Base64.getEncoder().encodeToString("ann:bad".getBytes()) + "\r\n");
		assertTrue(wrong.startsWith("HTTP/1.1 401"), wrong);
		String ok = get("/shop/secure/a", "Authorization: Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()) + "\r\n");
		assertTrue(ok.startsWith("HTTP/1.1 200"), ok);
	}

	@Test
	void aServletClassMappedUnderAConstraintIsNotRunByNameWithoutIt() throws Exception
	{
		String r = get("/shop/servlet/" + Hello.class.getName() + "/a", "");
		assertTrue(r.startsWith("HTTP/1.1 404"), r);
	}

	@Test
	void portletActionAndRender() throws Exception
	{
		String r = get("/shop/portal?name=Bob", "");
		// The render URL carries the action's render parameter who=Bob, while this response's own
		// render still prints "Hi null".
		assertTrue(r.contains("render-url=/shop/portal?"), r);
		assertTrue(r.contains("who=Bob"), r);
		assertTrue(r.endsWith("Hi null"), r);
		String render = get("/shop/portal?who=Bob", "");
		assertTrue(render.endsWith("Hi Bob"), render);
	}

	@Test
	void aPortletPreferenceWithACommaIsReadBackWhole() throws Exception
	{
		// "Smith,+John" is form-encoded, so the portlet stores "Smith, John".
		String r = get("/shop/portal?portlet=remember&name=Smith,+John", "");
		Matcher m = Pattern.compile("(?im)^Set-Cookie: (OBNEFEN_PORTLET_PREFS=[^;\r\n]*)").matcher(r);
		assertTrue(m.find(), r);
		String render = get("/shop/portal?portlet=remember", "Cookie: " + m.group(1) + "\r\n");
		assertTrue(render.endsWith("Hi Smith, John"), render);
	}

	@Test
	void aPortletWhoseInitFailsIsNotRendered() throws Exception
	{
		String r = get("/shop/portal?portlet=picky", "");
		assertTrue(r.endsWith("it broke"), r);
	}

	static String body(String response)
	{
		// Returns everything after the first blank line. If there is none, indexOf gives -1, and
		// -1 + 4 gives substring(3).
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test
	void jspPagesAreCompiledOnTheirFirstRequest() throws Exception
	{
		String r = get("/shop/page.jsp?who=Al", "");
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		assertEquals("Hi Al 42 [2] 7 7 yes", body(r));
		String tags = get("/shop/tags.jsp?who=Al", "");
		assertEquals("AL [hello Al:2] Hi Cy, Al!", body(tags), tags);
		String xml = get("/shop/x.jsp?who=Al", "");
		assertEquals("<p>n=6 Al</p>", body(xml), xml);
	}

	@Test
	void forwardAndIncludeCarryTheirQueryAndJspParams() throws Exception
	{
		assertEquals("fwd ", body(get("/q/fwd.jsp?a=top", "")));
		assertEquals("top v", body(get("/q/inc.jsp?a=top", "")));
	}

	@Test
	void aStalePageIsRecompiled() throws Exception
	{
		File page = new File(appsDir, "shop/stale.jsp");
		write(page, "one <%= 1 %>");
		assertEquals("one 1", body(get("/shop/stale.jsp", "")));
		write(page, "two <%= 2 %>");
		// The new timestamp is set 5 s ahead so it differs from the first version's even when both
		// writes fall within the file system's timestamp resolution.
		page.setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("two 2", body(get("/shop/stale.jsp", "")));
	}

	@Test
	void aPageReadsACookieOfARequestWithoutCookies() throws Exception
	{
		// The request has no Cookie header at all, and ${cookie.a.value} must still render as
		// empty.
		write(new File(appsDir, "shop/cookie.jsp"), "<%@ page session=\"false\" %>[${cookie.a.value}]");
		String r = get("/shop/cookie.jsp", "");
		assertEquals("[]", body(r), r);
	}

	@Test
	void formLogin() throws Exception
	{
				String r = get("/members/secure/a.html", "");
		assertTrue(r.endsWith("please log in"), r);
		// The session cookie set while the login page was shown is the one the login POST has to
		// carry.
		String id = cookie(r);
		// A wrong password is redirected with 302 to the form error page.
		String wrong = request("POST", "/members/j_security_check", "Cookie: " + id + "\r\n", "j_username=bob&j_password=bad");
		assertTrue(wrong.startsWith("HTTP/1.1 302"), wrong);
		assertTrue(header(wrong, "Location").endsWith("/members/error.html"), wrong);
		String ok = request("POST", "/members/j_security_check", "Cookie: " + id + "\r\n", "j_username=bob&j_password=pw");
		assertTrue(header(ok, "Location").endsWith("/members/secure/a.html"), ok);
		// the login renews the session: the id from before it is not logged in
		assertTrue(get("/members/secure/a.html", "Cookie: " + id + "\r\n").endsWith("please log in"));
		// The successful login sets a new session cookie, and only that cookie reaches the
		// protected page.
		String renewed = cookie(ok);
		String page = get("/members/secure/a.html", "Cookie: " + renewed + "\r\n");
		assertTrue(page.endsWith("members only"), page);
	}

	@Test
	void formLoginFromTheLoginPageItselfLandsInTheApplication() throws Exception
	{
		// No protected page was requested first and no cookie is sent, so after login the redirect
		// goes to the application root "/members/".
		String ok = request("POST", "/members/j_security_check", "", "j_username=bob&j_password=pw");
		assertTrue(header(ok, "Location").endsWith("/members/"), ok);
	}

	@Test
	void digestLogin() throws Exception
	{
				String r = get("/vault/secure/a.html", "");
		assertTrue(r.startsWith("HTTP/1.1 401"), r);
		String challenge = header(r, "WWW-Authenticate");
		Matcher m = Pattern.compile("nonce=\"([^\"]*)\"").matcher(challenge);
		assertTrue(m.find(), challenge);
		String nonce = m.group(1);
		// qop=auth digest: HA1 is MD5("user:realm:password"), HA2 is MD5("method:uri"), and the
		// response is MD5 of HA1, nonce, nc, cnonce, qop and HA2 joined with ':'.
		String ha1 = com.obnefen.util.MD5Util.md5("carl:default:pw");
		String ha2 = com.obnefen.util.MD5Util.md5("GET:/vault/secure/a.html");
		String response = com.obnefen.util.MD5Util.md5(ha1 + ":" + nonce + ":00000001:abc:auth:" + ha2);
		String auth = "Authorization: Digest username=\"carl\", realm=\"default\", nonce=\"" + nonce + "\", uri=\"/vault/secure/a.html\", qop=auth, nc=00000001, cnonce=\"abc\", response=\"" + response + "\"\r\n";
		String ok = get("/vault/secure/a.html", auth);
		assertTrue(ok.endsWith("vault content"), ok);
		String wrongAuth = auth.replace(response, com.obnefen.util.MD5Util.md5("x"));
		// The hash is wrong and the count is raised to 00000002. That way a refusal cannot come
		// from reusing count 00000001 with this nonce.
		String wrong = get("/vault/secure/a.html", wrongAuth.replace("00000001", "00000002"));
		assertTrue(wrong.startsWith("HTTP/1.1 401"), wrong);
	}

	/** Nonces of challenges never answered do not pile up: past the limit the oldest is forgotten. */
	@Test
	void digestForgetsTheOldestOfManyUnansweredChallenges() throws Exception
	{
		Matcher m = Pattern.compile("nonce=\"([^\"]*)\"").matcher(header(get("/vault/secure/a.html", ""), "WWW-Authenticate"));
		assertTrue(m.find());
		// Each request gets a fresh challenge that is never answered. The test expects 10000 of
		// them to be past the limit, so the first nonce is forgotten and a correct answer to it
		// gets 401.
		for (int i = 0; i < 10000; i++)
			get("/vault/secure/a.html", "");
		String ha1 = com.obnefen.util.MD5Util.md5("carl:default:pw");
		String ha2 = com.obnefen.util.MD5Util.md5("GET:/vault/secure/a.html");
		String response = com.obnefen.util.MD5Util.md5(ha1 + ":" + m.group(1) + ":00000001:abc:auth:" + ha2);
		String r = get("/vault/secure/a.html", "Authorization: Digest username=\"carl\", realm=\"default\", nonce=\"" + m.group(1)
			+ "\", uri=\"/vault/secure/a.html\", qop=auth, nc=00000001, cnonce=\"abc\", response=\"" + response + "\"\r\n");
		assertTrue(r.startsWith("HTTP/1.1 401"), r);
	}
}
