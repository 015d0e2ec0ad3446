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

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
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
		Counter create() throws CreateException;
	}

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

	public static class CounterBean implements SessionBean, TimedObject
	{
		static CountDownLatch timeouts = new CountDownLatch(1);
		SessionContext ctx;
		public void ejbCreate() { }
		public Transaction required() { return current(); }
		public Transaction requiresNew() { return current(); }
		public Transaction mandatory() { return current(); }
		public Transaction never() { return current(); }
		public void insertAndFail(int id)
		{
			try {
				Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
				c.createStatement().executeUpdate("INSERT INTO ROWS_ VALUES (" + id + ")");
				c.close();
			} catch (Exception e) {
				throw new EJBException(e);
			}
			throw new IllegalStateException("boom");
		}
		public void refuse() throws CreateException { throw new CreateException("no"); }
		public String secret() { return "s"; }
		public void startTimer(long ms) { ctx.getTimerService().createTimer(ms, "tick"); }
		public void ejbTimeout(Timer timer) { timeouts.countDown(); }
		public void setSessionContext(SessionContext ctx) { this.ctx = ctx; }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface GreeterHome extends EJBHome
	{
		Greeter create() throws CreateException, RemoteException;
	}

	public interface Greeter extends EJBObject
	{
		String greet(String name) throws RemoteException;
	}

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
		Cart create(String owner) throws CreateException;
	}

	public interface Cart extends EJBLocalObject
	{
		void add(String item);
		List items();
	}

	public static class CartBean implements SessionBean
	{
		List items = new ArrayList();
		public void ejbCreate(String owner) { items.add(owner); }
		public void add(String item) { items.add(item); }
		public List items() { return new ArrayList(items); }
		public void setSessionContext(SessionContext ctx) { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	public interface AccountHome extends EJBLocalHome
	{
		Account create(String id, int balance) throws CreateException;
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
		static Map rows = Collections.synchronizedMap(new HashMap());
		EntityContext ctx;
		String id;
		int balance;
		public String ejbCreate(String id, int balance) { this.id = id; this.balance = balance; rows.put(id, new Integer(balance)); return id; }
		public void ejbPostCreate(String id, int balance) { }
		public String ejbFindByPrimaryKey(String id) throws FinderException
		{
			if (!rows.containsKey(id))
				throw new ObjectNotFoundException(id);
			return id;
		}
		public int getBalance() { return balance; }
		public void deposit(int amount) { balance += amount; }
		public void ejbLoad() { id = (String) ctx.getPrimaryKey(); balance = ((Integer) rows.get(id)).intValue(); }
		public void ejbStore() { rows.put(id, new Integer(balance)); }
		public void ejbRemove() { rows.remove(ctx.getPrimaryKey()); }
		public void setEntityContext(EntityContext ctx) { this.ctx = ctx; }
		public void unsetEntityContext() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	static final String T = EjbContainerTest.class.getName() + "$";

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
			+ "</enterprise-beans><assembly-descriptor>"
			+ "<security-role><role-name>admin</role-name></security-role>"
			+ "<method-permission><role-name>admin</role-name><method><ejb-name>Counter</ejb-name><method-name>secret</method-name></method></method-permission>"
			+ tx("*", "Required") + tx("requiresNew", "RequiresNew") + tx("mandatory", "Mandatory") + tx("never", "Never")
			+ "<container-transaction><method><ejb-name>Account</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction>"
			+ "</assembly-descriptor></ejb-jar>";

	static final String APP_CONF = "<obnefen-app-conf><enterprise-beans><ejb><ejb-name>Greeter</ejb-name>"
			+ "<jndi-name>ejb/Greeter</jndi-name></ejb></enterprise-beans></obnefen-app-conf>";

	static String tx(String method, String attribute)
	{
		return "<container-transaction><method><ejb-name>Counter</ejb-name><method-name>" + method
				+ "</method-name></method><trans-attribute>" + attribute + "</trans-attribute></container-transaction>";
	}

	// ------------------------------------------------------------------- the server

	static TransactionManager tm;
	static NamingService naming;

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
		Properties p = EjbServer.orbProperties();
		p.setProperty("obnefen.server.port", "0");
		for (Iterator it = p.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			cmd.add("-D" + key + "=" + p.getProperty(key));
		}
		cmd.add(EjbClient.class.getName());
		cmd.add("" + EjbServer.port);
		cmd.add(jndiName);
		Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		client.getOutputStream().close();
		InputStream in = client.getInputStream();
		if (!client.waitFor(60, TimeUnit.SECONDS))
			client.destroyForcibly();
		return new String(in.readAllBytes());
	}

	@BeforeAll
	static void deploy() throws Exception
	{
		tm = (TransactionManager) EjbServer.service(TransactionManager.class);
		naming = (NamingService) EjbServer.service(NamingService.class);
		EjbServer.deploy("shop", EJB_JAR, APP_CONF);
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		c.createStatement().execute("CREATE TABLE ROWS_(ID INTEGER)");
		c.close();
	}

	static Object home(String ejbName) throws Exception
	{
		return naming.cossLookup("default/default/local_ejb/shop.jar/" + ejbName);
	}

	static Counter counter() throws Exception
	{
		return ((CounterHome) home("Counter")).create();
	}

	// ------------------------------------------------------------------- the jobs

	@Test
	void sessionBeansAreCalledThroughTheirHomesAndStatefulOnesKeepTheirState() throws Exception
	{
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
		assertEquals("hello ann\n", client("ejb/Greeter"));
	}

	@Test
	void beanManagedEntityIsCreatedFoundAndRemoved() throws Exception
	{
		AccountHome home = (AccountHome) home("Account");
		Account created = home.create("a", 10);
		created.deposit(5);
		assertEquals(new Integer(15), AccountBean.rows.get("a"));
		Account found = home.findByPrimaryKey("a");
		assertEquals("a", found.getPrimaryKey());
		assertEquals(15, found.getBalance());
		found.remove();
		assertNull(AccountBean.rows.get("a"));
		assertThrows(ObjectNotFoundException.class, () -> home.findByPrimaryKey("a"));
		home.create("b", 1);
		home.remove("b");
		assertNull(AccountBean.rows.get("b"));
	}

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
		assertNull(tm.getTransaction());
		assertThrows(TransactionRequiredLocalException.class, () -> counter.mandatory());
		assertThrows(EJBException.class, () -> counter.insertAndFail(1));
		assertEquals(0, rows());

		tm.begin();
		Transaction caller = tm.getTransaction();
		assertEquals(caller, counter.required());
		assertEquals(caller, counter.mandatory());
		Transaction inner = counter.requiresNew();
		assertNotNull(inner);
		assertFalse(caller.equals(inner));
		assertEquals(caller, tm.getTransaction());
		assertThrows(EJBException.class, () -> counter.never());

		// An application exception leaves the caller's transaction alone, a system exception marks
		// it for rollback.
		assertThrows(CreateException.class, () -> counter.refuse());
		assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
		assertThrows(TransactionRolledbackLocalException.class, () -> counter.insertAndFail(2));
		assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
		tm.rollback();
		assertNull(counter.never());
		assertEquals(0, rows());
	}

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
		counter().startTimer(1500);
		assertEquals(1, timerRows());
		EjbServer.deploy("shop", EJB_JAR, APP_CONF);
		assertTrue(CounterBean.timeouts.await(10, TimeUnit.SECONDS));
		for (int i = 0; i < 50 && timerRows() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, timerRows());
	}

	@Test
	void methodPermissionsRefuseCallersWithoutTheRole() throws Exception
	{
		Counter counter = counter();
		assertThrows(AccessLocalException.class, () -> counter.secret());

		Subject admin = new Subject();
		admin.getPrincipals().add(new DefaultEASPrincipal("admin", "default"));
		SecurityContext.setAuthenticatedSubject(admin);
		try {
			assertEquals("s", counter.secret());
		} finally {
			SecurityContext.setAuthenticatedSubject(null);
		}
	}
}
