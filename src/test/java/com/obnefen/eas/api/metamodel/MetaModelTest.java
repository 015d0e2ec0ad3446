/*
 * Exercises the metamodel through one DefaultMetaModelFactory. Two builders, ejbJar and webApp,
 * assemble small models. The tests query those models, walk them with a visitor, map URLs against
 * their servlet mappings and round-trip them through JavaDumpVisitor. Each builder call returns a
 * new model, so the tests share only the factory field. The dump tests write generated Java source
 * to a temporary directory, compile it with the system compiler, load the class through a class
 * loader of their own and call its load method, so they need a JDK's compiler at run time.
 */
package com.obnefen.eas.api.metamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.metamodel.impl.DefaultServletMapper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class MetaModelTest
{
	/**
	 * The same factory also goes to the constructor of the loaded dump class, so a rebuilt model
	 * is made by the factory that made the original.
	 */
	final MetaModelFactory factory = new DefaultMetaModelFactory();

	/** An ejb-jar with one stateless bean whose buy() operation is Required and granted to buyer. */
	EjbJar ejbJar()
	{
		EjbJar jar = factory.createEjbJar();
		jar.setName("shop.jar");
		jar.setURI("shop.jar");
		SecurityRole buyer = factory.createSecurityRole();
		buyer.setName("buyer");
		jar.addModelElement(buyer);
		EjbStatelessSessionComponent cart = factory.createEjbStatelessSessionComponent();
		cart.setName("Cart");
		// Container-managed transactions; the first test expects the getter to return this very
		// constant.
		cart.setTransactionType(EjbSessionComponent.TX_TYPE_CONTAINER);
		jar.addModelElement(cart);
		EjbOperation buy = factory.createEjbOperation();
		buy.setName("buy");
		buy.setSelector("buy()");
		buy.setBusinessOperation(true);
		// a descriptor text, not the constant: the model must hand back the constant itself
		buy.setTransactionAttribute(new String("Required"));
		// The role added to the jar is the same object given to the operation;
		// javaDumpRebuildsTheModel checks with assertSame that this sharing survives the dump and
		// reload.
		buy.addSecurityRole(buyer);
		// Sets the operation's link back to its bean as well as adding it to the bean;
		// getEjbComponent must return the bean object itself.
		buy.setEjbComponent(cart);
		cart.addModelElement(buy);
		return jar;
	}

	/** A web application with a servlet mapped by prefix and a JSP servlet mapped by extension. */
	WebApplication webApp()
	{
		WebApplication app = factory.createWebApplication();
		app.setName("shop.war");
		app.setContextRoot("/shop");
		String[][] servlets = { { "catalog", "/catalog/*" }, { "jsp", "*.jsp" }, { "home", "/index.html" } };
		for (int i = 0; i < servlets.length; i++) {
			ServletComponent servlet = factory.createServletComponent();
			servlet.setName(servlets[i][0]);
			app.addModelElement(servlet);
			ServletMapping mapping = factory.createServletMapping();
			mapping.setName(servlets[i][0]);
			mapping.setURLPattern(servlets[i][1]);
			app.addModelElement(mapping);
		}
		return app;
	}

	@Test
	void ejbJarModelAnswersTheQueriesTheContainerMakes()
	{
		EjbJar jar = ejbJar();

		EjbSessionComponent[] sessions = jar.getEjbSessionComponents();
		assertEquals(1, sessions.length);
		EjbSessionComponent cart = sessions[0];
		// The builder never sets a session type; it follows from the bean being created as
		// stateless, and it must be the constant by identity.
		assertSame(EjbSessionComponent.SESSION_TYPE_STATELESS, cart.getSessionType());
		assertSame(EjbSessionComponent.TX_TYPE_CONTAINER, cart.getTransactionType());
		// NameTypePredicate matches on name and type together, so the same name asked for as an
		// EjbJar finds nothing.
		assertSame(cart, jar.selectModelElement(new NameTypePredicate("Cart", EjbComponent.class)));
		assertNull(jar.selectModelElement(new NameTypePredicate("Cart", EjbJar.class)));

		EjbOperation buy = cart.getOperation("buy()");
		// Passes only if the non-constant "Required" text set in the builder comes back as the
		// TX_ATTR_REQUIRED constant itself.
		assertSame(EjbOperation.TX_ATTR_REQUIRED, buy.getTransactionAttribute());
		assertSame(cart, buy.getEjbComponent());
		assertEquals("buyer", buy.getSecurityRoles()[0].getName());
		// The qualified name joins the jar, bean and operation names with slashes, using the
		// operation name and not its selector buy().
		assertEquals("shop.jar/Cart/buy", buy.getQualifiedName());
	}

	@Test
	void visitorWalksTheModelTopDown()
	{
		final List visited = new ArrayList();
		new EmptyMetaModelVisitor() {
			public void visit(EjbJar jar) { visited.add("jar " + jar.getName()); }
			public void visit(EjbSessionComponent ses) { visited.add("session " + ses.getName()); }
			public void visit(EjbOperation operation) { visited.add("operation " + operation.getName()); }
			public void visit(SecurityRole role) { visited.add("role " + role.getName()); }
		}.applyTo(ejbJar());

		// The expected order: the jar first, then its elements in the order they were added (role
		// before bean), with each bean followed by its operations.
		assertEquals("[jar shop.jar, role buyer, session Cart, operation buy]", visited.toString());
	}

	@Test
	void servletMapperFollowsTheServletSpecOrder()
	{
		WebApplication app = webApp();
		ServletMapper mapper = new DefaultServletMapper();
		ServletMapping[] mappings = app.getServletMappings();
		for (int i = 0; i < mappings.length; i++) {
			// Registers each pattern with the ServletComponent of the same name, found in the
			// application by name and type.
			mapper.addMapping(mappings[i].getURLPattern(),
					app.selectModelElement(new NameTypePredicate(mappings[i].getName(), ServletComponent.class)));
		}

		// The query after ? plays no part in matching or in splitting the path, but the local URI
		// keeps it.
		ServletMappingResult exact = mapper.map("/index.html?x=1");
		assertEquals("home", ((WebComponent) exact.getValue()).getName());
		assertEquals("/index.html", exact.getServletPath());
		assertNull(exact.getPathInfo());
		assertEquals("/index.html?x=1", exact.getLocalURI());

		// a prefix mapping wins over an extension mapping
		ServletMappingResult prefix = mapper.map("/catalog/shoes%20red.jsp");
		assertEquals("catalog", ((WebComponent) prefix.getValue()).getName());
		assertEquals("/catalog", prefix.getServletPath());
		assertEquals("/shoes red.jsp", prefix.getPathInfo());

		// No prefix matches /cart, so the extension mapping applies and the whole path becomes the
		// servlet path.
		ServletMappingResult extension = mapper.map("/cart/view.jsp");
		assertEquals("jsp", ((WebComponent) extension.getValue()).getName());
		assertEquals("/cart/view.jsp", extension.getServletPath());

		// With no exact, prefix or extension match and no default mapping, map returns null.
		assertNull(mapper.map("/nothing"));
	}

	@Test
	void servletMapperKeepsAnEncodedQuestionMarkAndAPlusInThePath()
	{
		ServletMapper mapper = new DefaultServletMapper();
		mapper.addMapping("/catalog/*", "catalog");
		// The first literal ? starts the query, while %3F decodes to a question mark that stays in
		// the path info; the plus stays a plus rather than turning into a space as in form
		// encoding.
		assertEquals("/a?b+c", mapper.map("/catalog/a%3Fb+c?x=1").getPathInfo());
	}

	@Test
	void errorPageOfTheMostSpecificMappedExceptionWins()
	{
		WebApplication app = webApp();
		app.addErrorPageMapping(Exception.class, "/general.jsp");
		app.addErrorPageMapping(ServletException.class, "/servlet.jsp");
		// UnavailableException extends ServletException, which extends Exception; the nearest
		// mapped superclass wins, whatever the order the mappings were added in.
		assertEquals("/servlet.jsp", app.getErrorPageMapping(UnavailableException.class));
	}

	/**
	 * The job archive bundle runs: a model written as Model.java by JavaDumpVisitor, compiled,
	 * and loaded back through a factory.
	 */
	Namespace dumpAndLoad(Namespace top, Path dir) throws Exception
	{
		StringWriter source = new StringWriter();
		new JavaDumpVisitor(new PrintWriter(source)).applyTo(top);
		Files.write(dir.resolve("Model.java"), source.toString().getBytes("UTF-8"));
		// The compile class path joins the location holding ModelDump with the one holding the
		// servlet API, so the generated source compiles against the metamodel and servlet types.
		String classes = new File(ModelDump.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
				+ File.pathSeparator
				+ new File(ServletConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// run returns 0 on success; the generated source is the failure message, so a bad dump
		// shows what was written.
		assertEquals(0, javac.run(null, null, null, "-nowarn", "-cp", classes, "-d", dir.toString(),
				dir.resolve("Model.java").toString()), source.toString());
		// The test's own loader is the parent, so Model sees the same ModelDump and
		// MetaModelFactory classes and the cast below works.
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader());
		try {
			// The generated class is Model in the default package, with a constructor taking the
			// factory.
			ModelDump dump = (ModelDump) loader.loadClass("Model").getConstructor(new Class[] { MetaModelFactory.class })
					.newInstance(new Object[] { factory });
			return dump.load();
		} finally {
			// Closing the loader and emptying the directory in finally lets the next call write
			// into the same directory, as javaDumpRebuildsTheModel does.
			loader.close();
			File[] files = dir.toFile().listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	@Test
	void javaDumpRebuildsTheModel() throws Exception
	{
		Path dir = Files.createTempDirectory("modeldump");
		try {
			EjbJar jar = (EjbJar) dumpAndLoad(ejbJar(), dir);
			assertEquals("shop.jar", jar.getName());
			EjbSessionComponent cart = jar.getEjbSessionComponents()[0];
			assertSame(EjbSessionComponent.SESSION_TYPE_STATELESS, cart.getSessionType());
			EjbOperation buy = cart.getOperation("buy()");
			assertSame(EjbOperation.TX_ATTR_REQUIRED, buy.getTransactionAttribute());
			assertSame(cart, buy.getEjbComponent());
			assertSame(jar.selectModelElement(new NameTypePredicate("buyer", SecurityRole.class)), buy.getSecurityRoles()[0]);

			WebApplication app = (WebApplication) dumpAndLoad(webApp(), dir);
			assertEquals("/shop", app.getContextRoot());
			assertEquals("/catalog/*", ((ServletMapping) app.selectModelElement(
					new NameTypePredicate("catalog", ServletMapping.class))).getURLPattern());
		} finally {
			// Deletes the directory, which dumpAndLoad has already emptied.
			dir.toFile().delete();
		}
	}

	@Test
	void javaDumpKeepsAControlCharacterOfAString() throws Exception
	{
		Path dir = Files.createTempDirectory("modeldump");
		try {
			EjbJar jar = ejbJar();
			// CR and LF must come out as escapes in the generated string literal, or the source
			// would not compile and the text would not come back unchanged.
			jar.setDescription("one\r\ntwo");
			assertEquals("one\r\ntwo", dumpAndLoad(jar, dir).getDescription());
		} finally {
			dir.toFile().delete();
		}
	}
}
