/*
 * Deploys an EJB jar, built from the inline EJB_JAR and APP_CONF descriptors, as application
 * "shop" on the EjbServer, then drives its beans and checks the container's behaviour. Tests reach
 * local homes through the naming service, a remote home over IIOP from a child JVM, a servlet, a
 * bundled application client and a JMS queue. deploy() runs once first: it stores the transaction
 * manager and naming service in statics and creates the ROWS_ table, and later tests expect that
 * table to stay empty. Static fields on the bean classes (timeouts, rows, received) are read
 * directly by the tests to see what the container did with the beans.
 */
package com.obnefen.eas.ejb.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.ejb.EjbServer;
import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.security.SecurityContext;

import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.eas.web.container.EasWebApplication;
import com.obnefen.eas.web.container.ReflectiveWebContainer;
import com.obnefen.eas.web.metamodel.WebMetaModelFactory;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.DirHandleClassLoader;
import com.obnefen.util.dir.Volume;

import java.beans.beancontext.BeanContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.ejb.AccessLocalException;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An EJB jar deployed on the server of EjbServer, called through its local views and, from a
 * client JVM, over IIOP: the server's JTA transactions, embedded database, security service and
 * EJB timer kernlet.
 */
class EjbContainerTest
{
	// ------------------------------------------------------------------- the beans

	public interface CounterHome extends EJBLocalHome
	{
		/**
		 * Each call gives a Counter local object; counter() calls this for every test that needs
		 * one.
		 */
		Counter create() throws CreateException;
	}

	/**
	 * The four methods that return a Transaction differ only in the trans-attribute that tx()
	 * gives them in EJB_JAR, so the returned value shows which transaction the container ran the
	 * call in.
	 */
	public interface Counter extends EJBLocalObject
	{
		Transaction required();
		Transaction requiresNew();
		Transaction mandatory();
		Transaction never();
		void insertAndFail(int id);
		void refuse() throws CreateException;
		String secret();
		void startTimer(long ms);
	}

	/**
	 * Stateless session bean that implements TimedObject, so the container's timer service calls
	 * ejbTimeout on it.
	 */
	public static class CounterBean implements SessionBean, TimedObject
	{
		/**
		 * Static, so the test sees the count-down whichever instance the container calls; a count
		 * of 1 means the first timeout releases the test's await.
		 */
		static CountDownLatch timeouts = new CountDownLatch(1);
		/**
		 * Set by setSessionContext; startTimer needs it to reach the timer service.
		 */
		SessionContext ctx;
		public void ejbCreate() { }
		/**
		 * Same body in all four: it returns the transaction on the thread during the call, or null
		 * if there is none.
		 */
		public Transaction required() { return current(); }
		public Transaction requiresNew() { return current(); }
		public Transaction mandatory() { return current(); }
		public Transaction never() { return current(); }
		/**
		 * Writes a row and then fails with a runtime exception, a system exception to the
		 * container; the tests expect the insert undone by the rollback, checking rows() == 0.
		 */
		public void insertAndFail(int id)
		{
			try {
				Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
				c.createStatement().executeUpdate("INSERT INTO ROWS_ VALUES (" + id + ")");
				c.close();
			} catch (Exception e) {
				// A failing lookup or insert ends here as EJBException instead of reaching the
				// "boom" below.
				throw new EJBException(e);
			}
			// Thrown only after the insert has run, so any surviving row would mean no rollback
			// took place.
			throw new IllegalStateException("boom");
		}
		/**
		 * CreateException is a checked application exception; the test expects the caller's
		 * transaction to stay active after it.
		 */
		public void refuse() throws CreateException { throw new CreateException("no"); }
		/**
		 * EJB_JAR's method-permission limits this method to callers in role admin.
		 */
		public String secret() { return "s"; }
		/**
		 * Creates a single-action timer that fires after ms milliseconds with the info "tick"; the
		 * test expects a row for it in EJB_TIMERS.
		 */
		public void startTimer(long ms) { ctx.getTimerService().createTimer(ms, "tick"); }
		/**
		 * Releases the test waiting in timerIsKeptAcrossARestartAndCallsEjbTimeout.
		 */
		public void ejbTimeout(Timer timer) { timeouts.countDown(); }
		public void setSessionContext(SessionContext ctx) { this.ctx = ctx; }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	/**
	 * Remote home: APP_CONF binds it as ejb/Greeter, and clients narrow the looked-up reference
	 * with PortableRemoteObject.
	 */
	public interface GreeterHome extends EJBHome
	{
		Greeter create() throws CreateException, RemoteException;
	}

	public interface Greeter extends EJBObject
	{
		String greet(String name) throws RemoteException;
	}

	/**
	 * greet("ann") returns "hello ann"; EjbClient and GreeterAppClient print it with println,
	 * adding the "\n" the tests compare against.
	 */
	public static class GreeterBean implements SessionBean
	{
		public void ejbCreate() { }
		public String greet(String name) { return "hello " + name; }
		public void setSessionContext(SessionContext ctx) { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface CartHome extends EJBLocalHome
	{
		/**
		 * The owner becomes the cart's first item.
		 */
		Cart create(String owner) throws CreateException;
	}

	public interface Cart extends EJBLocalObject
	{
		void add(String item);
		List items();
	}

	/**
	 * Stateful bean: each create gets its own instance, so state from one cart never shows in
	 * another.
	 */
	public static class CartBean implements SessionBean
	{
		List items = new ArrayList();
		/**
		 * create("ann") then add("apple"), add("axe") gives items() = [ann, apple, axe].
		 */
		public void ejbCreate(String owner) { items.add(owner); }
		public void add(String item) { items.add(item); }
		/**
		 * Returns a new list, so changes by the caller do not reach the bean's state.
		 */
		public List items() { return new ArrayList(items); }
		public void setSessionContext(SessionContext ctx) { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface AccountHome extends EJBLocalHome
	{
		Account create(String id, int balance) throws CreateException;
		/**
		 * Throws ObjectNotFoundException once the row for the key is gone.
		 */
		Account findByPrimaryKey(String id) throws FinderException;
	}

	public interface Account extends EJBLocalObject
	{
		int getBalance();
		void deposit(int amount);
	}

	/**
	 * Bean-managed persistence over a map.
	 */
	public static class AccountBean implements EntityBean
	{
		/**
		 * The persisted rows, primary key to Integer balance; static so every instance and the
		 * test read the same map, and synchronized for calls from several threads.
		 */
		static Map rows = Collections.synchronizedMap(new HashMap());
		/**
		 * Gives ejbLoad and ejbRemove the primary key of the entity this instance currently holds.
		 */
		EntityContext ctx;
		String id;
		int balance;
		/**
		 * Writes the row and returns the key, which the container uses as the new entity's primary
		 * key.
		 */
		public String ejbCreate(String id, int balance) { this.id = id; this.balance = balance; rows.put(id, new Integer(balance)); return id; }
		public void ejbPostCreate(String id, int balance) { }
		/**
		 * Finds by checking the map only; the key itself is returned as the result.
		 */
		public String ejbFindByPrimaryKey(String id) throws FinderException
		{
			if (!rows.containsKey(id))
				throw new ObjectNotFoundException(id);
			return id;
		}
		public int getBalance() { return balance; }
		/**
		 * Changes only the field; the map is updated when the container calls ejbStore, which the
		 * test expects to have run when the Required call returns, so 10 + 5 gives 15 in rows.
		 */
		public void deposit(int amount) { balance += amount; }
		/**
		 * Reloads the instance's fields from the row of the primary key the container assigned.
		 */
		public void ejbLoad() { id = (String) ctx.getPrimaryKey(); balance = ((Integer) rows.get(id)).intValue(); }
		public void ejbStore() { rows.put(id, new Integer(balance)); }
		/**
		 * Reached both by remove() on the local object and by home.remove(key); the test checks
		 * both empty the row.
		 */
		public void ejbRemove() { rows.remove(ctx.getPrimaryKey()); }
		public void setEntityContext(EntityContext ctx) { this.ctx = ctx; }
		public void unsetEntityContext() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	/**
	 * Message-driven bean that APP_CONF attaches to jms/EjbQueue; every message it gets is added
	 * to received for the test to poll.
	 */
	public static class ListenerBean implements MessageDrivenBean, MessageListener
	{
		static BlockingQueue received = new LinkedBlockingQueue();
		public void ejbCreate() { }
		public void onMessage(Message message) { received.add(message); }
		public void setMessageDrivenContext(MessageDrivenContext ctx) { }
		public void ejbRemove() { }
	}

	/** Calls Counter through its ejb-local-ref. */
	public static class CounterServlet extends HttpServlet
	{
		/**
		 * Looks up Counter through the ejb-local-ref the test adds to the web application and
		 * prints whether required() ran in a transaction; any failure is rethrown as IOException.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			try {
				CounterHome home = (CounterHome) new InitialContext().lookup("java:comp/env/ejb/Counter");
				res.getWriter().print("in a transaction: " + (home.create().required() != null));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	/** The application client: calls Greeter through its java:comp/env ejb-ref. */
	public static class GreeterAppClient
	{
		/**
		 * args[0] is the name to greet; the runbundle call passes "ann".
		 */
		public static void main(String[] args) throws Exception
		{
			// The ejb-ref in application-client.xml gives this name, and obnefen-app-conf.xml maps
			// it to the global name ejb/Greeter.
			Object ref = new InitialContext().lookup("java:comp/env/ejb/Greeter");
			GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(ref, GreeterHome.class);
			System.out.println(home.create().greet(args[0]));
			System.out.flush();
		}
	}

	/**
	 * Nested classes have binary names with '$', so T + "CounterHome" is the name of CounterHome
	 * as the descriptors need it.
	 */
	static final String T = EjbContainerTest.class.getName() + "$";

	/**
	 * Five beans: stateless Counter and Greeter, stateful Cart, bean-managed entity Account and
	 * message-driven Listener. Counter's methods default to Required through tx("*"), with
	 * requiresNew, mandatory and never given their own attributes; every Account method is
	 * Required.
	 */
	static final String EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans>"
			+ "<session><ejb-name>Counter</ejb-name><local-home>" + T + "CounterHome</local-home><local>" + T
			+ "Counter</local><ejb-class>" + T + "CounterBean</ejb-class><session-type>Stateless</session-type>"
			+ "<transaction-type>Container</transaction-type></session>"
			+ "<session><ejb-name>Greeter</ejb-name><home>" + T + "GreeterHome</home><remote>" + T
			+ "Greeter</remote><ejb-class>" + T + "GreeterBean</ejb-class><session-type>Stateless</session-type>"
			+ "<transaction-type>Container</transaction-type></session>"
			+ "<session><ejb-name>Cart</ejb-name><local-home>" + T + "CartHome</local-home><local>" + T
			+ "Cart</local><ejb-class>" + T + "CartBean</ejb-class><session-type>Stateful</session-type>"
			+ "<transaction-type>Container</transaction-type></session>"
			+ "<entity><ejb-name>Account</ejb-name><local-home>" + T + "AccountHome</local-home><local>" + T
			+ "Account</local><ejb-class>" + T + "AccountBean</ejb-class><persistence-type>Bean</persistence-type>"
			+ "<prim-key-class>java.lang.String</prim-key-class><reentrant>false</reentrant></entity>"
			+ "<message-driven><ejb-name>Listener</ejb-name><ejb-class>" + T + "ListenerBean</ejb-class>"
			+ "<messaging-type>javax.jms.MessageListener</messaging-type><transaction-type>Container</transaction-type>"
			+ "<activation-config><activation-config-property><activation-config-property-name>destinationType</activation-config-property-name>"
			+ "<activation-config-property-value>javax.jms.Queue</activation-config-property-value></activation-config-property>"
			+ "</activation-config></message-driven>"
			+ "</enterprise-beans><assembly-descriptor>"
			+ "<security-role><role-name>admin</role-name></security-role>"
			+ "<method-permission><role-name>admin</role-name><method><ejb-name>Counter</ejb-name><method-name>secret</method-name></method></method-permission>"
			+ tx("*", "Required") + tx("requiresNew", "RequiresNew") + tx("mandatory", "Mandatory") + tx("never", "Never")
			+ "<container-transaction><method><ejb-name>Account</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "</assembly-descriptor></ejb-jar>";

	/**
	 * Binds Greeter's remote home as ejb/Greeter, the name EjbClient looks up, and Listener to the
	 * queue jms/EjbQueue that the message test sends to.
	 */
	static final String APP_CONF = "<obnefen-app-conf><enterprise-beans><ejb><ejb-name>Greeter</ejb-name>"
			+ "<jndi-name>ejb/Greeter</jndi-name></ejb><ejb><ejb-name>Listener</ejb-name><jndi-name>jms/EjbQueue</jndi-name></ejb>"
			+ "</enterprise-beans></obnefen-app-conf>";

	/**
	 * Builds a container-transaction entry for a Counter method; tx("never", "Never") gives
	 * method-name never with trans-attribute Never.
	 */
	static String tx(String method, String attribute)
	{
		return "<container-transaction><method><ejb-name>Counter</ejb-name><method-name>" + method
				+ "</method-name></method><trans-attribute>" + attribute + "</trans-attribute></container-transaction>";
	}

	// ------------------------------------------------------------------- the server

	static TransactionManager tm;
	/**
	 * Set in deploy; home() looks local homes up in it.
	 */
	static NamingService naming;

	/**
	 * Checked exceptions from getTransaction become EJBException, since the bean methods that call
	 * this declare none.
	 */
	static Transaction current()
	{
		try {
			return tm.getTransaction();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/** Runs EjbClient in a JVM of its own (at most 60 s) and returns what it printed. */
	static String client(String jndiName) throws Exception
	{
		// The child classpath is java.class.path plus the URLs of every URLClassLoader from the
		// test's loader up to the root, so the client can load the test classes and their
		// libraries.
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		for (ClassLoader l = EjbContainerTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) l).getURLs();
				for (int i = 0; i < urls.length; i++)
					cp.append(File.pathSeparator).append(urls[i].getPath());
			}
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(cp.toString());
		// The server's ORB properties go to the child as -D options, with obnefen.server.port
		// replaced by "0".
		Properties p = EjbServer.orbProperties();
		p.setProperty("obnefen.server.port", "0");
		for (Iterator it = p.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			cmd.add("-D" + key + "=" + p.getProperty(key));
		}
		cmd.add(EjbClient.class.getName());
		// EjbClient reads the port as args[0] and the JNDI name as args[1].
		cmd.add("" + EjbServer.port);
		cmd.add(jndiName);
		// The child's stderr goes to the test's own, so its errors show; its stdin is closed at
		// once.
		Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		client.getOutputStream().close();
		InputStream in = client.getInputStream();
		// After 60 s the child is killed and whatever it printed is returned, so a hung client
		// fails the assertion instead of hanging the test.
		if (!client.waitFor(60, TimeUnit.SECONDS))
			client.destroyForcibly();
		return new String(in.readAllBytes());
	}

	@BeforeAll
	static void deploy() throws Exception
	{
		// Runs once before all tests: services first, then the "shop" deployment, then the ROWS_
		// table that insertAndFail writes to and rows() counts.
		tm = (TransactionManager) EjbServer.service(TransactionManager.class);
		naming = (NamingService) EjbServer.service(NamingService.class);
		EjbServer.deploy("shop", EJB_JAR, APP_CONF);
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		c.createStatement().execute("CREATE TABLE ROWS_(ID INTEGER)");
		c.close();
	}

	/**
	 * Local homes are bound under this coss path ending in the ejb-name; they are cast straight to
	 * the local home types.
	 */
	static Object home(String ejbName) throws Exception
	{
		return naming.cossLookup("default/default/local_ejb/shop.jar/" + ejbName);
	}

	static Counter counter() throws Exception
	{
		// A new local object per call; Counter being stateless, any two compare as identical in
		// the first test.
		return ((CounterHome) home("Counter")).create();
	}

	// ------------------------------------------------------------------- the jobs

	@Test
	void sessionBeansAreCalledThroughTheirHomesAndStatefulOnesKeepTheirState() throws Exception
	{
		// Two stateless Counter objects are identical; two carts keep separate items, and a
		// removed cart refuses further calls.
		Counter counter = counter();
		assertNotNull(counter.required());
		assertTrue(counter.isIdentical(counter()));

		CartHome home = (CartHome) home("Cart");
		Cart a = home.create("ann");
		Cart b = home.create("bob");
		a.add("apple");
		b.add("bread");
		a.add("axe");
		assertEquals(List.of("ann", "apple", "axe"), a.items());
		assertEquals(List.of("bob", "bread"), b.items());
		a.remove();
		assertThrows(NoSuchObjectLocalException.class, () -> a.items());
	}

	@Test
	void statelessBeanIsCalledOverIiopFromAClientJvmThroughItsJndiHome() throws Exception
	{
		// Exactly one line is expected: EjbClient prints the greeting with println and nothing
		// else.
		assertEquals("hello ann\n", client("ejb/Greeter"));
	}

	@Test
	void localObjectIsNotIdenticalToNull() throws Exception
	{
		// isIdentical(null) must answer false rather than fail.
		assertFalse(counter().isIdentical(null));
	}

	/** Runs the domain's bin/obnefen to its end (at most 120 s) and returns what it printed. */
	static String obnefen(String... args) throws Exception
	{
		// Runs the script with sh; ServerHarness.run writes its output to a temp file that is read
		// and then deleted.
		List command = new ArrayList();
		command.add("sh");
		command.add(new File(EjbServer.domainDir, "bin/obnefen").getPath());
		command.addAll(List.of(args));
		File out = File.createTempFile("obnefen", ".out");
		ServerHarness.run(command, out);
		String printed = new String(Files.readAllBytes(out.toPath()));
		out.delete();
		return printed;
	}

	static void add(JarOutputStream zip, String name, byte[] content) throws IOException
	{
		// The entry stays open until the next putNextEntry or close ends it.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}

	/** client runbundle of an application client bundled from an ear, against this server. */
	@Test
	void applicationClientCallsABeanThroughItsEjbRef() throws Exception
	{
		// Points the domain's client config at this server, builds a client jar in memory, wraps
		// it in greeter.ear, then bundles and runs it with bin/obnefen.
		File dir = Files.createTempDirectory("greeter-client").toFile();
		Files.write(new File(EjbServer.domainDir, "client-config/client.properties").toPath(),
				("obnefen.server.host=127.0.0.1:" + EjbServer.port + "\nobnefen.local.host=127.0.0.1\n").getBytes("UTF-8"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GreeterAppClient.class.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		JarOutputStream zip = new JarOutputStream(jar, manifest);
		add(zip, "META-INF/application-client.xml", ("<application-client><display-name>greeter-client</display-name>"
				+ "<ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>" + T
				+ "GreeterHome</home><remote>" + T + "Greeter</remote></ejb-ref></application-client>").getBytes("UTF-8"));
		// The classes GreeterAppClient needs to run in the bundled client.
		Class[] classes = { GreeterAppClient.class, GreeterHome.class, Greeter.class };
		for (int i = 0; i < classes.length; i++) {
			// Class name to resource path, e.g. EjbContainerTest$Greeter becomes
			// com/obnefen/eas/ejb/container/EjbContainerTest$Greeter.class.
			String path = classes[i].getName().replace('.', '/') + ".class";
			add(zip, path, classes[i].getClassLoader().getResourceAsStream(path).readAllBytes());
		}
		zip.close();
		File ear = new File(dir, "greeter.ear");
		zip = new JarOutputStream(new FileOutputStream(ear));
		add(zip, "META-INF/application.xml", ("<application><display-name>greeter</display-name>"
				+ "<module><java>greeter-client.jar</java></module></application>").getBytes("UTF-8"));
		add(zip, "META-INF/obnefen-app-conf.xml", ("<obnefen-app-conf><application-client><ejb-ref><ejb-ref-name>ejb/Greeter</ejb-ref-name>"
				+ "<jndi-name>ejb/Greeter</jndi-name></ejb-ref></application-client></obnefen-app-conf>").getBytes("UTF-8"));
		add(zip, "greeter-client.jar", jar.toByteArray());
		zip.close();
		// The bundle is expected as greeter-client.tda in the bundle dir; what the command printed
		// becomes the failure message.
		String printed = obnefen("archive", "bundle", "-noxmlvalidation", "-type", "client", "-bundledir", dir.getPath(),
				ear.getPath(), new File(dir, "greeter.tda").getPath());
		File bundle = new File(dir, "greeter-client.tda");
		assertTrue(bundle.exists(), printed);

		// "ann" reaches GreeterAppClient.main as args[0].
		printed = obnefen("client", "runbundle", bundle.getPath(), "ann");
		assertTrue(printed.contains("hello ann\n"), printed);
	}

	@Test
	void beanManagedEntityIsCreatedFoundAndRemoved() throws Exception
	{
		AccountHome home = (AccountHome) home("Account");
		Account created = home.create("a", 10);
		created.deposit(5);
		// The row already holds 15 when deposit returns.
		assertEquals(new Integer(15), AccountBean.rows.get("a"));
		Account found = home.findByPrimaryKey("a");
		assertEquals("a", found.getPrimaryKey());
		assertEquals(15, found.getBalance());
		found.remove();
		assertNull(AccountBean.rows.get("a"));
		// After remove the row is gone, so the finder throws.
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("a"));
		// Exercises removal through the home by primary key.
		home.create("b", 1);
		home.remove("b");
		assertNull(AccountBean.rows.get("b"));
	}

	/**
	 * Counts the rows in ROWS_; every test that checks it expects 0.
	 */
	static int rows() throws Exception
	{
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ROWS_");
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	@Test
	void containerManagedTransactionsFollowTheAttributesAndRollBackOnASystemException() throws Exception
	{
		Counter counter = counter();
		// Required without a caller transaction: a new one, ended after the call.
		assertNotNull(counter.required());
		// Required with no caller transaction started one and ended it on return, leaving none on
		// the thread.
		assertNull(tm.getTransaction());
		// Mandatory without a caller transaction is refused.
		assertThrows(TransactionRequiredLocalException.class, () -> counter.mandatory());
		// With no caller transaction the local caller gets EJBException, and the insert of id 1 is
		// rolled back.
		assertThrows(EJBException.class, () -> counter.insertAndFail(1));
		assertEquals(0, rows());

		tm.begin();
		Transaction caller = tm.getTransaction();
		// Required and Mandatory both join the caller's transaction.
		assertEquals(caller, counter.required());
		assertEquals(caller, counter.mandatory());
		// RequiresNew runs in a transaction of its own, and the caller's is current again once it
		// returns.
		Transaction inner = counter.requiresNew();
		assertNotNull(inner);
		assertFalse(caller.equals(inner));
		assertEquals(caller, tm.getTransaction());
		// Never refuses a caller that has a transaction.
		assertThrows(EJBException.class, () -> counter.never());

		// An application exception leaves the caller's transaction alone, a system exception marks
		// it for rollback.
		assertThrows(CreateException.class, () -> counter.refuse());
		assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
		// Inside the caller's transaction the system exception comes back as
		// TransactionRolledbackLocalException and leaves it marked for rollback.
		assertThrows(TransactionRolledbackLocalException.class, () -> counter.insertAndFail(2));
		assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
		// With the transaction rolled back none is left, so never() returns null and the insert of
		// id 2 is gone too.
		tm.rollback();
		assertNull(counter.never());
		assertEquals(0, rows());
	}

	/**
	 * Counts the timers kept for application "shop" in the system database.
	 */
	static int timerRows() throws Exception
	{
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/SystemDB")).getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM EJB_TIMERS WHERE appName = 'shop'");
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	/** The timer is kept in EJB_TIMERS; a restarted container loads it from there and it fires. */
	@Test
	void timerIsKeptAcrossARestartAndCallsEjbTimeout() throws Exception
	{
		// The row is expected right after the call; redeploying "shop" then restarts the
		// container, which must load the timer and fire it.
		counter().startTimer(1500);
		assertEquals(1, timerRows());
		EjbServer.deploy("shop", EJB_JAR, APP_CONF);
		assertTrue(CounterBean.timeouts.await(10, TimeUnit.SECONDS));
		// Polls for up to 50 × 100 ms = 5 s for the fired timer's row to be deleted.
		for (int i = 0; i < 50 && timerRows() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, timerRows());
	}

	/** A web application in the same ear and system container, its servlet asked over HTTP. */
	@Test
	void statelessBeanIsCalledLocallyFromAServlet() throws Exception
	{
		// Builds an ear model holding the deployed ejb jar and a web app with servlet "count" at
		// /count and a local ejb-ref linked to Counter.
		MetaModelFactory f = new DefaultMetaModelFactory();
		EnterpriseArchive ear = f.createEnterpriseArchive();
		ear.setName("shop");
		ear.addModelElement(EjbServer.ejbJar);
		EasWebApplication app = (EasWebApplication) new WebMetaModelFactory(f).createWebApplication();
		app.setName("counter");
		app.setURI("counter.war");
		app.setDisplayName("counter");
		app.setContextRoot("/counter");
		app.setSpecVersion("2.4");
		File root = Files.createTempDirectory("counter-war").toFile();
		app.setRootDir(Volume.openVolume(root, null).getRootDir());
		// One temp directory serves as both roots.
		app.setApplicationRootDir(Volume.openVolume(root, null).getRootDir());
		// Delegates to the test's loader so CounterServlet and the Counter interfaces resolve.
		app.setClassLoader(new DirHandleClassLoader(EjbContainerTest.class.getClassLoader()));
		ServletComponent servlet = f.createServletComponent();
		servlet.setName("count");
		servlet.setClassname(CounterServlet.class.getName());
		servlet.setServletClass(CounterServlet.class);
		app.addModelElement(servlet);
		ServletMapping mapping = f.createServletMapping();
		mapping.setName("count");
		mapping.setURLPattern("/count");
		app.addModelElement(mapping);
		EjbReference ref = f.createEjbReference();
		ref.setLocal(true);
		ref.setName("ejb/Counter");
		ref.setType("Session");
		ref.setLocalHomeName(CounterHome.class.getName());
		ref.setLocalName(Counter.class.getName());
		ref.setEjbLinkName("Counter");
		app.addModelElement(ref);
		ear.addModelElement(app);

		WebContainer web = null;
		// Walks the kernel's DefaultSystemManager to system container "default" and takes its
		// ReflectiveWebContainer; if several matched, the last would be kept.
		for (Iterator i = EjbServer.get().kernel().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof DefaultSystemManager)
				for (Iterator j = ((BeanContext) ((DefaultSystemManager) k).getSystemContainer("default")).iterator(); j.hasNext();) {
					Object c = j.next();
					if (c instanceof ReflectiveWebContainer)
						web = (WebContainer) c;
				}
		}
		// As DefaultSystemContainer does: modules are added between the container's init and start.
		web.stop();
		web.addWebApplication(app);
		web.start();

		// The HTTP port from the preferences of domain d1, server s1; 0 if it is not set.
		int port = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").getInt("httpPort", 0);
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.setSoTimeout(10000);
			// An HTTP/1.0 request, so readAllBytes below ends when the server closes the
			// connection after its response.
			socket.getOutputStream().write("GET /counter/count HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
			String r = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
			// Status 200 and a body ending in "in a transaction: true", showing required() ran in
			// a transaction when called from the servlet.
			assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("in a transaction: true"), r);
		} finally {
			socket.close();
		}
	}

	@Test
	void messageDrivenBeanReceivesAMessageSentToItsQueue() throws Exception
	{
		// Non-transacted, auto-acknowledged session; the connection is closed before waiting for
		// the bean.
		QueueConnectionFactory factory = (QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory");
		QueueConnection conn = factory.createQueueConnection();
		try {
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createSender((Queue) new InitialContext().lookup("jms/EjbQueue")).send(session.createTextMessage("to the bean"));
		} finally {
			conn.close();
		}
		// Waits up to 10 s for onMessage to have queued the message.
		TextMessage m = (TextMessage) ListenerBean.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(m);
		assertEquals("to the bean", m.getText());
	}

	@Test
	void methodPermissionsRefuseCallersWithoutTheRole() throws Exception
	{
		Counter counter = counter();
		// No authenticated subject on the thread, so the admin-only method is refused.
		assertThrows(AccessLocalException.class, () -> counter.secret());

		Subject admin = new Subject();
		// A principal named admin satisfies the method-permission.
		admin.getPrincipals().add(new DefaultEASPrincipal("admin", "default"));
		SecurityContext.setAuthenticatedSubject(admin);
		try {
			assertEquals("s", counter.secret());
		} finally {
			// Cleared in finally, so later work on this thread runs with no subject, as the first
			// assertion above needs.
			SecurityContext.setAuthenticatedSubject(null);
		}
	}
}
