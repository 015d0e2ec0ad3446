/*
 * Builds small jar-format archives in a temp directory from descriptor strings, opens each as a
 * Volume, and runs DeploymentParser's per-archive entry points on it, mostly twice: once
 * validating and once not. It then asserts the model elements each descriptor should produce. For
 * each test, an appender on the root logger collects ERROR-level events into errors, which most
 * tests require to be empty, and the volumes opened are closed afterwards. The nested EJB and port
 * types are real classes that the descriptors name by binary name, so the parser can load them
 * from the test's class path. The last two tests round-trip a model, either through Java source or
 * through tool-generated XML.
 */
package com.obnefen.eas.modelbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.JavaDumpVisitor;
import com.obnefen.eas.api.metamodel.ModelDump;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.modelbuilder.wstools.MappingGenTool;
import com.obnefen.eas.modelbuilder.wstools.WebGenTool;
import com.obnefen.eas.modelbuilder.wstools.WebservicesGenTool;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletConfig;
import javax.tools.ToolProvider;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The descriptor jobs of archive bundle and the ws tools, on small archives: parse each kind of
 * archive (validating against install/lib/dtd and install/lib/xsd, and not), the ear with its
 * server descriptor, dump the model to Model.java and load it back, dump descriptors to XML.
 */
class DeploymentParserTest
{
	/**
	 * The string stops inside schemaLocation, so each descriptor appends its xsd file name and the
	 * closing quote. For example, J2EE + "web-app_2_4.xsd\"" completes the attribute.
	 */
	static final String J2EE = "xmlns=\"http://java.sun.com/xml/ns/j2ee\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/";

	/**
	 * This is the binary name of this class. Adding "$HelloBean" gives the nested class name the
	 * descriptors refer to.
	 */
	static final String TEST = DeploymentParserTest.class.getName();

	static final String WEB_XML = "<web-app " + J2EE + "web-app_2_4.xsd\" version=\"2.4\">"
			+ "<display-name>shop</display-name>"
			+ "<context-param><param-name>mode</param-name><param-value>test</param-value></context-param>"
			+ "<servlet><servlet-name>cart</servlet-name><servlet-class>shop.CartServlet</servlet-class></servlet>"
			+ "<servlet-mapping><servlet-name>cart</servlet-name><url-pattern>/cart/*</url-pattern></servlet-mapping>"
			+ "<security-constraint><web-resource-collection><web-resource-name>cart</web-resource-name>"
			+ "<url-pattern>/cart/*</url-pattern></web-resource-collection>"
			+ "<auth-constraint><role-name>buyer</role-name></auth-constraint></security-constraint>"
			+ "<security-role><role-name>buyer</role-name></security-role>"
			+ "<message-destination-ref><message-destination-ref-name>jms/Orders</message-destination-ref-name>"
			+ "<message-destination-type>javax.jms.Queue</message-destination-type>"
			+ "<message-destination-usage>Produces</message-destination-usage></message-destination-ref></web-app>";

	/**
	 * java.lang.Object as portlet-class lets the class resolve without a portlet implementation on
	 * the class path.
	 */
	static final String PORTLET_XML = "<portlet-app xmlns=\"http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd"
			+ " http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd\" version=\"1.0\">"
			+ "<portlet><portlet-name>news</portlet-name><portlet-class>java.lang.Object</portlet-class>"
			+ "<supports><mime-type>text/html</mime-type></supports><portlet-info><title>News</title></portlet-info></portlet>"
			+ "</portlet-app>";

	/**
	 * One stateless session bean, Hello, built from the nested types below, with Required on all
	 * its methods through the '*' method name.
	 */
	static final String EJB_JAR_XML = "<ejb-jar " + J2EE + "ejb-jar_2_1.xsd\" version=\"2.1\">"
			+ "<display-name>shop-ejb</display-name><enterprise-beans><session><ejb-name>Hello</ejb-name>"
			+ "<home>" + TEST + "$HelloHome</home><remote>" + TEST + "$Hello</remote>"
			+ "<ejb-class>" + TEST + "$HelloBean</ejb-class>"
			+ "<session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>"
			+ "</enterprise-beans><assembly-descriptor><container-transaction><method><ejb-name>Hello</ejb-name>"
			+ "<method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "</assembly-descriptor></ejb-jar>";

	/**
	 * The ear names the ejb jar and the war, giving the war the context root /shop.
	 */
	static final String APPLICATION_XML = "<application " + J2EE + "application_1_4.xsd\" version=\"1.4\">"
			+ "<display-name>shop-app</display-name><module><ejb>shop-ejb.jar</ejb></module>"
			+ "<module><web><web-uri>shop.war</web-uri><context-root>/shop</context-root></web></module></application>";

	/**
	 * The server descriptor overrides the war's context root with /store and gives Hello the JNDI
	 * name ejb/Hello.
	 */
	static final String OBNEFEN_APP_CONF_XML = "<!DOCTYPE obnefen-app-conf PUBLIC '-//Obnefen, AS.//DTD Application"
			+ " Configuration//EN' 'http://www.obnefen.com/j2ee/dtds/obnefen-app-conf_2_0.dtd'><obnefen-app-conf>"
			+ "<web-app><uri>shop.war</uri><context-root>/store</context-root></web-app><enterprise-beans>"
			+ "<ejb><ejb-name>Hello</ejb-name><jndi-name>ejb/Hello</jndi-name></ejb></enterprise-beans></obnefen-app-conf>";

	static final String CLIENT_XML = "<application-client " + J2EE + "application-client_1_4.xsd\" version=\"1.4\">"
			+ "<display-name>shop-client</display-name><env-entry><env-entry-name>greeting</env-entry-name>"
			+ "<env-entry-type>java.lang.String</env-entry-type><env-entry-value>hi</env-entry-value></env-entry>"
			+ "</application-client>";

	/**
	 * A 1.5 connector with one outbound connection definition whose factory interface is
	 * javax.sql.DataSource. Object stands in wherever a class is only resolved.
	 */
	static final String RA_XML = "<connector " + J2EE + "connector_1_5.xsd\" version=\"1.5\">"
			+ "<display-name>shop-ra</display-name><vendor-name>test</vendor-name><eis-type>test</eis-type>"
			+ "<resourceadapter-version>1.0</resourceadapter-version><resourceadapter><outbound-resourceadapter>"
			+ "<connection-definition><managedconnectionfactory-class>java.lang.Object</managedconnectionfactory-class>"
			+ "<connectionfactory-interface>javax.sql.DataSource</connectionfactory-interface>"
			+ "<connectionfactory-impl-class>java.lang.Object</connectionfactory-impl-class>"
			+ "<connection-interface>java.sql.Connection</connection-interface>"
			+ "<connection-impl-class>java.lang.Object</connection-impl-class></connection-definition>"
			+ "<transaction-support>NoTransaction</transaction-support>"
			+ "<reauthentication-support>false</reauthentication-support></outbound-resourceadapter></resourceadapter>"
			+ "</connector>";

	/**
	 * Home interface named by EJB_JAR_XML. assertEjbJar checks that the parser resolves it to this
	 * exact type.
	 */
	public interface HelloHome extends javax.ejb.EJBHome
	{
		Hello create() throws javax.ejb.CreateException, java.rmi.RemoteException;
	}

	public interface Hello extends javax.ejb.EJBObject
	{
		String hello() throws java.rmi.RemoteException;
	}

	/**
	 * The bean methods are empty because these tests only parse and never run the bean.
	 */
	public static class HelloBean implements javax.ejb.SessionBean
	{
		public void ejbCreate()
		{
		}

		public String hello()
		{
			return "hello";
		}

		public void setSessionContext(javax.ejb.SessionContext ctx)
		{
		}

		public void ejbRemove()
		{
		}

		public void ejbActivate()
		{
		}

		public void ejbPassivate()
		{
		}
	}

	/**
	 * The public no-arg constructor stands next to a second public one, which the parser must
	 * accept.
	 */
	public static class OrderBean implements javax.ejb.MessageDrivenBean, javax.jms.MessageListener
	{
		public OrderBean()
		{
		}

		public OrderBean(String queue)
		{
		}

		public void ejbCreate()
		{
		}

		public void onMessage(javax.jms.Message message)
		{
		}

		public void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx)
		{
		}

		public void ejbRemove()
		{
		}
	}

	/**
	 * The service endpoint interface that dumpsDescriptors attaches to the generated port
	 * component.
	 */
	public interface HelloPort extends java.rmi.Remote
	{
		String hello(String name) throws java.rmi.RemoteException;
	}

	@TempDir
	Path tmp;

	/**
	 * Holds every Volume opened through open(), so close() can release them after each test.
	 */
	List<Volume> volumes = new ArrayList<Volume>();

	/**
	 * The list is synchronized because logging may happen on other threads.
	 */
	List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Keeps ERROR and higher events as "logger: message". A ModelBuilder error, for example,
	 * starts with ModelBuilder's class name and ": ".
	 */
	AppenderSkeleton errorLog = new AppenderSkeleton() {
		protected void append(LoggingEvent event)
		{
			if (event.getLevel().isGreaterOrEqual(Level.ERROR))
				errors.add(event.getLoggerName() + ": " + event.getRenderedMessage());
		}

		public void close()
		{
		}

		// No layout is needed because append formats the message itself.
		public boolean requiresLayout()
		{
			return false;
		}
	};

	/**
	 * The descriptors' DTDs and schemas come from the repository's install/lib, with no network.
	 */
	@BeforeAll
	static void installDir()
	{
		// The install directory is resolved against the working directory and made absolute.
		File install = new File("install").getAbsoluteFile();
		// A preset install directory is kept, while the DTD and XSD directories always point into
		// this install tree.
		if (System.getProperty("obnefen.install.dir") == null)
			System.setProperty("obnefen.install.dir", install.getPath());
		System.setProperty("obnefen.dtd.dir", new File(install, "lib/dtd").getPath());
		System.setProperty("obnefen.xsd.dir", new File(install, "lib/xsd").getPath());
	}

	@BeforeEach
	void listen()
	{
		// The appender is attached for each test and removed in close(), so errors only hold
		// events from the current test.
		Logger.getRootLogger().addAppender(errorLog);
	}

	@AfterEach
	void close() throws Exception
	{
		Logger.getRootLogger().removeAppender(errorLog);
		for (int i = 0; i < volumes.size(); i++)
			volumes.get(i).close();
	}

	/**
	 * An archive file holding the given entries (name, then a String or byte[] content), with a
	 * manifest naming mainClass if it is not null.
	 */
	File archive(String name, String mainClass, Object... entries) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null)
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		// An existing file of the same name is overwritten, which happens when war() runs again in
		// a loop.
		File file = tmp.resolve(name).toFile();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		// Entries come in pairs: a name at an even index and its content at the next one.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new JarEntry((String) entries[i]));
			// String content is written as UTF-8 and anything else must be a byte[], as used for
			// nested archives.
			out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8")
					: (byte[]) entries[i + 1]);
			out.closeEntry();
		}
		out.close();
		return file;
	}

	DirHandle open(File archive) throws Exception
	{
		Volume volume = Volume.openVolume(archive, null);
		// The volume stays open while the parser reads it and is closed in close().
		volumes.add(volume);
		return volume.getRootDir();
	}

	File war(String webXml) throws Exception
	{
		// Every war holds the given web.xml plus the shared portlet.xml.
		return archive("shop.war", null, "WEB-INF/web.xml", webXml, "WEB-INF/portlet.xml", PORTLET_XML);
	}

	File ear() throws Exception
	{
		// The war and the ejb jar are written as files first, then embedded by content under the
		// URIs that application.xml lists.
		byte[] war = Files.readAllBytes(war(WEB_XML).toPath());
		byte[] ejbJar = Files.readAllBytes(archive("shop-ejb.jar", null, "META-INF/ejb-jar.xml", EJB_JAR_XML).toPath());
		return archive("shop.ear", null, "META-INF/application.xml", APPLICATION_XML, "META-INF/obnefen-app-conf.xml",
				OBNEFEN_APP_CONF_XML, "shop.war", war, "shop-ejb.jar", ejbJar);
	}

	void assertWebApp(WebApplication webApp)
	{
		assertEquals("shop", webApp.getName());
		assertEquals("test", webApp.getContextParams()[0].getValue());
		assertEquals("/cart/*", ((ServletMapping) webApp.selectModelElement(new NameTypePredicate("cart",
				ServletMapping.class))).getURLPattern());
		assertEquals("shop.CartServlet", ((WebComponent) webApp.selectModelElement(new NameTypePredicate("cart",
				WebComponent.class))).getClassname());
		// the constraint names the role that is declared after it
		SecurityConstraint constraint = (SecurityConstraint) webApp.selectModelElement(new TypePredicate(SecurityConstraint.class));
		AuthConstraint auth = (AuthConstraint) constraint.selectModelElement(new TypePredicate(AuthConstraint.class));
		// assertSame proves the constraint's role is the very object declared later in the
		// descriptor, not a copy.
		assertSame(webApp.getSecurityRole("buyer"), auth.getSecurityRoles()[0]);
		// The destination type string is resolved to a Class.
		assertSame(javax.jms.Queue.class, webApp.getMessageDestinationReferences()[0].getDestinationType());
		PortletComponent portlet = (PortletComponent) webApp.selectModelElement(new TypePredicate(
				PortletComponent.class));
		assertEquals("news", portlet.getName());
		assertSame(Object.class, portlet.getPortletClass());
	}

	void assertEjbJar(EjbJar ejbJar)
	{
		assertEquals("shop-ejb", ejbJar.getName());
		EjbSessionComponent hello = (EjbSessionComponent) ejbJar.getEjbComponents()[0];
		assertEquals("Hello", hello.getName());
		// The session type must be the shared constant, not an equal value.
		assertSame(EjbSessionComponent.SESSION_TYPE_STATELESS, hello.getSessionType());
		assertSame(HelloBean.class, hello.getImplementationClass());
		assertSame(HelloHome.class, hello.getHomeInterfaceClass());
	}

	@Test
	void parsesWar() throws Exception
	{
		// Pass 0 validates against the local DTDs and schemas and pass 1 does not. Both must give
		// the same model, and the war is rebuilt for each pass.
		for (int i = 0; i < 2; i++) {
			boolean validating = i == 0;
			WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(open(war(WEB_XML)), validating,
					null);
			assertWebApp(webApp);
		}
		// Errors are checked only after both passes, so an error from either pass fails the test.
		assertEquals(Collections.emptyList(), errors);
	}

	@Test
	void parsesEjbJar() throws Exception
	{
		for (int i = 0; i < 2; i++) {
			boolean validating = i == 0;
			File jar = archive("shop-ejb.jar", null, "META-INF/ejb-jar.xml", EJB_JAR_XML);
			assertEjbJar((EjbJar) new DeploymentParser().ejbJar2Model(open(jar), validating, null));
		}
		assertEquals(Collections.emptyList(), errors);
	}

	@Test
	void parsesEarWithWarAndEjbJar() throws Exception
	{
		for (int i = 0; i < 2; i++) {
			boolean validating = i == 0;
			EnterpriseArchive ear = (EnterpriseArchive) new DeploymentParser().earJar2Model(open(ear()), validating, null);
			assertEquals("shop-app", ear.getName());
			WebApplication webApp = (WebApplication) ear.selectModelElement(new TypePredicate(WebApplication.class));
			assertWebApp(webApp);
			// The URI comes from application.xml, but the context root is /store from
			// obnefen-app-conf.xml, not /shop.
			assertEquals("shop.war", webApp.getURI());
			assertEquals("/store", webApp.getContextRoot());
			// The web application's owner is the ear object itself.
			assertSame(ear, webApp.getOwner());
			EjbJar ejbJar = (EjbJar) ear.selectModelElement(new TypePredicate(EjbJar.class));
			assertEjbJar(ejbJar);
			// The JNDI name from the server descriptor ends up on the bean component.
			assertEquals("ejb/Hello", ejbJar.getEjbComponents()[0].getHomeJndiName());
		}
		assertEquals(Collections.emptyList(), errors);
	}

	/**
	 * A method element naming a bean the jar lacks does not keep the transaction attribute from
	 * the method elements after it.
	 */
	@Test
	void containerTransactionGoesOnPastAnUnknownBean() throws Exception
	{
		// Puts a method element for the unknown bean Nobody before Hello's element in the same
		// container-transaction.
		String ejbJarXml = EJB_JAR_XML.replace("<container-transaction>",
				"<container-transaction><method><ejb-name>Nobody</ejb-name><method-name>*</method-name></method>");
		File jar = archive("shop-ejb.jar", null, "META-INF/ejb-jar.xml", ejbJarXml);
		EjbJar ejbJar = (EjbJar) new DeploymentParser().ejbJar2Model(open(jar), false, null);
		EjbOperation[] ops = ejbJar.getEjbComponents()[0].getOperations();
		int hello = 0;
		for (int i = 0; i < ops.length; i++) {
			// Each hello operation must carry Required, and at least one must exist.
			if (ops[i].getName().equals("hello")) {
				assertEquals("Required", ops[i].getTransactionAttribute());
				hello++;
			}
		}
		assertTrue(hello > 0);
	}

	/**
	 * A DTD-style descriptor whose DOCTYPE names only a system id gets the default spec version.
	 */
	@Test
	void parsesEarWhoseDoctypeHasNoPublicId() throws Exception
	{
		// This descriptor has only a relative SYSTEM id and no PUBLIC id.
		byte[] war = Files.readAllBytes(archive("shop.war", null, "WEB-INF/web.xml",
				"<!DOCTYPE web-app SYSTEM 'web-app_2_3.dtd'><web-app><display-name>shop</display-name></web-app>").toPath());
		File earFile = archive("shop.ear", null, "META-INF/application.xml",
				"<!DOCTYPE application SYSTEM 'application_1_3.dtd'><application><display-name>shop-app</display-name>"
						+ "<module><web><web-uri>shop.war</web-uri><context-root>/shop</context-root></web></module></application>",
				"shop.war", war);
		EnterpriseArchive ear = (EnterpriseArchive) new DeploymentParser().earJar2Model(open(earFile), false, null);
		// The expected versions, 1.4 here and 2.4 below, are the parser's defaults and not the
		// numbers in the DTD file names.
		assertEquals("1.4", ear.getSpecVersion());
		WebApplication webApp = (WebApplication) ear.selectModelElement(new TypePredicate(WebApplication.class));
		assertEquals("shop", webApp.getName());
		assertEquals("2.4", webApp.getSpecVersion());
		assertEquals(Collections.emptyList(), errors);
	}

	/**
	 * A message-driven bean with a public no-arg constructor may have other public constructors.
	 */
	@Test
	void parsesMessageDrivenBeanWithASecondConstructor() throws Exception
	{
		String ejbJarXml = "<ejb-jar " + J2EE + "ejb-jar_2_1.xsd\" version=\"2.1\"><enterprise-beans><message-driven>"
				+ "<ejb-name>Orders</ejb-name><ejb-class>" + TEST + "$OrderBean</ejb-class>"
				+ "<messaging-type>javax.jms.MessageListener</messaging-type><transaction-type>Container</transaction-type>"
				+ "</message-driven></enterprise-beans></ejb-jar>";
		File jar = archive("orders-ejb.jar", null, "META-INF/ejb-jar.xml", ejbJarXml);
		// A validating parse must accept the bean's second constructor.
		EjbJar ejbJar = (EjbJar) new DeploymentParser().ejbJar2Model(open(jar), true, null);
		assertSame(OrderBean.class, ejbJar.getEjbComponents()[0].getImplementationClass());
		assertEquals(Collections.emptyList(), errors);
	}

	@Test
	void parsesRar() throws Exception
	{
		for (int i = 0; i < 2; i++) {
			boolean validating = i == 0;
			File rar = archive("shop.rar", null, "META-INF/ra.xml", RA_XML);
			Connector connector = (Connector) new DeploymentParser().rar2Model(open(rar), validating, null);
			assertEquals("shop-ra", connector.getName());
			assertEquals("1.5", connector.getSpecVersion());
			OutboundResourceAdapter outbound = (OutboundResourceAdapter) connector.selectModelElement(new TypePredicate(
					OutboundResourceAdapter.class));
			ConnectionDefinition definition = (ConnectionDefinition) outbound.selectModelElement(new TypePredicate(
					ConnectionDefinition.class));
			assertSame(javax.sql.DataSource.class, definition.getConnectionFactoryInterface());
		}
		assertEquals(Collections.emptyList(), errors);
	}

	@Test
	void parsesApplicationClientJar() throws Exception
	{
		for (int i = 0; i < 2; i++) {
			boolean validating = i == 0;
			// The Main-Class is this test class, so getMainClass must resolve to
			// DeploymentParserTest.
			File jar = archive("shop-client.jar", TEST, "META-INF/application-client.xml", CLIENT_XML);
			ApplicationClient client = (ApplicationClient) new DeploymentParser().clientJar2Model(open(jar), validating);
			assertEquals("shop-client", client.getName());
			assertSame(DeploymentParserTest.class, client.getMainClass());
			assertEquals("hi", ((EnvironmentEntry) client.selectModelElement(new NameTypePredicate("greeting",
					EnvironmentEntry.class))).getValue());
		}
		assertEquals(Collections.emptyList(), errors);
	}

	/**
	 * A filter-mapping by servlet-name is kept when the servlet is declared after it, as a 2.3
	 * descriptor does; one whose servlet-name names no servlet is dropped with an error.
	 */
	@Test
	void filterMappingsByServletNameAreCheckedOnceTheServletsAreDeclared() throws Exception
	{
		// The filter and both mappings go before the servlet, so each mapping names its servlet
		// before the servlet is declared.
		String webXml = WEB_XML.replace("<servlet>", "<filter><filter-name>log</filter-name><filter-class>java.lang.Object</filter-class></filter>"
				+ "<filter-mapping><filter-name>log</filter-name><servlet-name>cart</servlet-name></filter-mapping>"
				+ "<filter-mapping><filter-name>log</filter-name><servlet-name>nobody</servlet-name></filter-mapping><servlet>");
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(open(war(webXml)), false, null);
		FilterMapping[] mappings = webApp.getFilterMappings();
		// Only the cart mapping survives, and the nobody mapping yields exactly one logged error.
		assertEquals(1, mappings.length);
		assertEquals("log", mappings[0].getFilter().getName());
		assertEquals("cart", mappings[0].getServletName());
		assertEquals(1, errors.size(), errors.toString());
		assertTrue(errors.get(0).endsWith("Unknown servlet-name \"nobody\" in filter-mapping"), errors.get(0));
	}

	/**
	 * A servlet without servlet-class or jsp-file breaks the web-app schema: the validating parse
	 * reports it, with its line, and gives no model; without validation the archive still parses.
	 */
	@Test
	void reportsDescriptorError() throws Exception
	{
		// Removing servlet-class leaves the servlet with neither servlet-class nor jsp-file.
		String badWebXml = WEB_XML.replace("<servlet-class>shop.CartServlet</servlet-class>", "");
		// The validating parse returns null instead of a model.
		assertNull(new DeploymentParser().webJar2Model(open(war(badWebXml)), true, null));
		assertEquals(1, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith(ModelBuilder.class.getName() + ": Error in WEB-INF"), errors.get(0));
		assertTrue(errors.get(0).contains("line 1"), errors.get(0));

		// The same descriptor parses when validation is off.
		assertNotNull(new DeploymentParser().webJar2Model(open(war(badWebXml)), false, null));
	}

	/**
	 * What archive bundle does with a parsed ear: Model.java written by JavaDumpVisitor and
	 * compiled; what the server does on start: the model loaded from Model.class.
	 */
	@Test
	void dumpsModelAndLoadsItBack() throws Exception
	{
		File earFile = ear();
		Namespace parsed = new DeploymentParser().earJar2Model(open(earFile), true, null);
		File modelJava = tmp.resolve("Model.java").toFile();
		PrintWriter out = new PrintWriter(new FileOutputStream(modelJava));
		new JavaDumpVisitor(out).applyTo(parsed);
		// The class path is the location of ModelDump plus that of the servlet API, which the
		// generated source compiles against.
		String classPath = new File(ModelDump.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				+ File.pathSeparator
				+ new File(ServletConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ByteArrayOutputStream javacOut = new ByteArrayOutputStream();
		// run returns 0 on success and the compiler's output becomes the failure message. -d
		// writes the class under tmp, where java2Model reads Model.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, javacOut, javacOut, "-nowarn", "-cp",
				classPath, "-d", tmp.toString(), modelJava.getPath()), javacOut.toString());

		// This entry point takes the archive and the compiled model class instead of parsing
		// descriptors.
		EnterpriseArchive ear = (EnterpriseArchive) new DeploymentParser().java2Model(open(earFile), tmp.resolve(
				"Model.class").toFile());
		assertEquals("shop-app", ear.getName());
		WebApplication webApp = (WebApplication) ear.selectModelElement(new TypePredicate(WebApplication.class));
		assertEquals("/store", webApp.getContextRoot());
		assertEquals("shop.CartServlet", ((WebComponent) webApp.selectModelElement(new NameTypePredicate("cart",
				WebComponent.class))).getClassname());
		assertEjbJar((EjbJar) ear.selectModelElement(new TypePredicate(EjbJar.class)));
		assertEquals(Collections.emptyList(), errors);
	}

	/**
	 * The default transformer copies the DOM unchanged, and the bytes are decoded as UTF-8 to give
	 * a descriptor string for archive().
	 */
	static String toXml(Document doc) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString("UTF-8");
	}

	/**
	 * What ws createservice writes for a servlet endpoint: web.xml, webservices.xml and the
	 * JAX-RPC mapping file, dumped from the generated model; the war they make parses validating.
	 */
	@Test
	void dumpsDescriptors() throws Exception
	{
		WebGenTool webGenTool = new WebGenTool();
		// The web tool builds a web-app model for shop.HelloImpl at /hello. The namespace and
		// schema attributes are added so the validating parse can check the dumped web.xml against
		// the 2.4 schema.
		Document webXml = new WarModelDumper().dump(webGenTool.makeNewMetaModel("shop.HelloImpl", "/hello", "shop"));
		webXml.getDocumentElement().setAttribute("xsi:schemaLocation",
				"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd");
		webXml.getDocumentElement().setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		webXml.getDocumentElement().setAttribute("xmlns", "http://java.sun.com/xml/ns/j2ee");
		webXml.getDocumentElement().setAttribute("version", "2.4");

		WebservicesGenTool webservicesGenTool = new WebservicesGenTool();
		WebService webService = webservicesGenTool.makeNewMetaModel("HelloService", "WEB-INF/wsdl/Hello.wsdl",
				"WEB-INF/mapping.xml");
		// The port component is linked to the servlet the web tool added last, which ties
		// webservices.xml to the generated servlet.
		webservicesGenTool.addPortComponent(webService, HelloPort.class, new QName("urn:shop", "HelloPort"),
				webGenTool.getLatestAddedServletName(), false);
		Document webservicesXml = new WebserviceModelDumper().dump(new WebService[] { webService });

		// The mapping model maps Java package shop to namespace urn:shop, and the check at the end
		// reads it back.
		new MappingGenTool().makeNewMetaModel(webService, Collections.singletonMap("shop", "urn:shop"));
		Document mappingXml = new JAXRPCMappingFileModelDumper().dump(webService);

		File war = archive("hello.war", null, "WEB-INF/web.xml", toXml(webXml), "WEB-INF/webservices.xml",
				toXml(webservicesXml), "WEB-INF/mapping.xml", toXml(mappingXml));
		// All three generated descriptors must pass the validating parse.
		WebApplication webApp = (WebApplication) new DeploymentParser().webJar2Model(open(war), true, null);

		assertEquals("AutogeneratedWebServiceWebApplication", webApp.getName());
		// For class shop.HelloImpl the test expects the generated servlet name
		// HelloImplWebService.
		assertEquals("shop.HelloImpl", ((WebComponent) webApp.selectModelElement(new NameTypePredicate(
				"HelloImplWebService", WebComponent.class))).getClassname());
		WebService parsed = webApp.findWebService("HelloService");
		PortComponent port = parsed.getPortComponents()[0];
		// The WSDL port read back must equal the QName given to addPortComponent.
		assertEquals(new QName("urn:shop", "HelloPort"), port.getWSDLPort().asQName());
		assertSame(HelloPort.class, port.getServiceEndpointInterface());
		assertEquals("urn:shop", parsed.getJavaWSDLMapping().getPackageMappings()[0].getNamespaceURI());
		assertEquals(Collections.emptyList(), errors);
	}
}
