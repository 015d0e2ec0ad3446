/*
 * Compiles an app package and CmpEntityTest's shop package, deploys them in one jar with a
 * descriptor and app-conf built from string helpers, and then starts a client JVM that prints a
 * single line the test checks. The ITEMS table must exist and one JMS message must be queued
 * before the client runs. The descriptor supplies each bean's greeting env entry, which is what
 * shows up in the output, and the app-conf maps each bean's JNDI name and its jdbc/DB ref to the
 * server's data source.
 */
package com.obnefen.eas.ejb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.ejb.cmp.CmpEntityTest;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An EJB 2.1 jar whose classes are compiled here, off the server's class path, deployed with
 * archive deploy and called from a client JVM over IIOP: stateless, stateful and BMP entity beans,
 * a timer, a container-managed rollback, and java:comp/env in each bean's methods, ejbTimeout and
 * an MDB's onMessage; CmpEntityTest's CMP beans (finder, ejbSelect, relation) used by the
 * stateless bean through its ejb-local-refs; a removed stateful bean and a Mandatory method called
 * without a transaction reach the client as NoSuchObjectException and TransactionRequiredException.
 */
class DeployedEjbJarTest
{
	/**
	 * The client's output follows these calls in order: Twice returns twice:xx, then the greeting
	 * hello, then COUNT(*) of 1 for item a; the Counter created with 5 yields 6 and 7, giving 67;
	 * item a reads 7 after setN; the insert of b is rolled back, so its finder fails; the date at
	 * price 20 is in basket 1, giving 2 [date, fig]. The wait loop ends once seen splits into
	 * three parts, the empty first one plus timer:hello and mdb:listener.
	 */
	static final String APP = """
		package app;
		import java.rmi.RemoteException;
		import java.sql.*;
		import java.util.Hashtable;
		import javax.ejb.*;
		import javax.naming.*;
		import javax.rmi.PortableRemoteObject;
		public class App {
		  public interface HelloHome extends EJBHome { Hello create() throws CreateException, RemoteException; }
		  public interface Hello extends EJBObject {
		    String env() throws RemoteException;
		    void insertAndFail(String id) throws RemoteException;
		    void startTimer() throws RemoteException;
		    String seen() throws RemoteException;
		    void fill() throws RemoteException;
		    String look() throws RemoteException;
		    void mandatory() throws RemoteException;
		  }
		  public interface TwiceHome extends EJBLocalHome { Twice create() throws CreateException; }
		  public interface Twice extends EJBLocalObject { String twice(String s); }
		  public interface CounterHome extends EJBHome { Counter create(int n) throws CreateException, RemoteException; }
		  public interface Counter extends EJBObject { int next() throws RemoteException; }
		  public interface ItemHome extends EJBHome {
		    Item create(String id, int n) throws CreateException, RemoteException;
		    Item findByPrimaryKey(String id) throws FinderException, RemoteException;
		  }
		  public interface Item extends EJBObject { int getN() throws RemoteException; void setN(int n) throws RemoteException; }

		  static volatile String seen = "";
		  static Object env(String name) {
		    try { return new InitialContext().lookup("java:comp/env/" + name); } catch (NamingException e) { throw new EJBException(e); }
		  }
		  /** Runs the statement on the resource-ref data source: the first int of a query, else the update count. */
		  static int sql(String sql, Object... args) {
		    try (Connection c = ((javax.sql.DataSource) env("jdbc/DB")).getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
		      for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
		      if (!s.execute()) return s.getUpdateCount();
		      ResultSet r = s.getResultSet();
		      return r.next() ? r.getInt(1) : -1;
		    } catch (SQLException e) { throw new EJBException(e); }
		  }
		  public static class Session implements SessionBean {
		    SessionContext ctx;
		    public void ejbCreate() { }
		    public void setSessionContext(SessionContext ctx) { this.ctx = ctx; }
		    public void ejbRemove() { }
		    public void ejbActivate() { }
		    public void ejbPassivate() { }
		  }
		  public static class HelloBean extends Session implements TimedObject {
		    public String env() throws CreateException { return ((TwiceHome) App.env("ejb/Twice")).create().twice("x") + " " + App.env("greeting") + " " + sql("SELECT COUNT(*) FROM ITEMS"); }
		    public void insertAndFail(String id) { sql("INSERT INTO ITEMS VALUES (?, 1)", id); throw new EJBException("fails"); }
		    public void startTimer() { ctx.getTimerService().createTimer(100, null); }
		    public void ejbTimeout(Timer timer) { seen += " timer:" + App.env("greeting"); }
		    public String seen() { return seen; }
		    /** The CMP beans of CmpEntityTest's shop, through their local views. */
		    public void fill() throws CreateException {
		      shop.S.FruitHome fruits = (shop.S.FruitHome) App.env("ejb/Fruit");
		      shop.S.Basket basket = ((shop.S.BasketHome) App.env("ejb/Basket")).create(1);
		      basket.add(fruits.create(1, "fig", 5));
		      basket.add(fruits.create(2, "date", 20));
		      fruits.create(3, "lime", 7);
		    }
		    public String look() throws FinderException {
		      shop.S.FruitHome fruits = (shop.S.FruitHome) App.env("ejb/Fruit");
		      shop.S.Basket basket = ((shop.S.Fruit) fruits.findByPrice(10, 30).iterator().next()).getBasket();
		      return basket.count() + " " + fruits.namesOf((Integer) basket.getPrimaryKey());
		    }
		    public void mandatory() { }
		  }
		  public static class TwiceBean extends Session {
		    public String twice(String s) { return App.env("greeting") + ":" + s + s; }
		  }
		  public static class CounterBean extends Session {
		    int n;
		    public void ejbCreate(int n) { this.n = n; }
		    public int next() { return ++n; }
		  }
		  public static class ItemBean implements EntityBean {
		    EntityContext ctx;
		    int n;
		    public String ejbCreate(String id, int n) { this.n = n; sql("INSERT INTO ITEMS VALUES (?, ?)", id, n); return id; }
		    public void ejbPostCreate(String id, int n) { }
		    public String ejbFindByPrimaryKey(String id) throws FinderException {
		      if (sql("SELECT COUNT(*) FROM ITEMS WHERE ID = ?", id) == 0) throw new ObjectNotFoundException(id);
		      return id;
		    }
		    public int getN() { return n; }
		    public void setN(int n) { this.n = n; }
		    public void ejbLoad() { n = sql("SELECT N FROM ITEMS WHERE ID = ?", ctx.getPrimaryKey()); }
		    public void ejbStore() { sql("UPDATE ITEMS SET N = ? WHERE ID = ?", n, ctx.getPrimaryKey()); }
		    public void ejbRemove() { sql("DELETE FROM ITEMS WHERE ID = ?", ctx.getPrimaryKey()); }
		    public void setEntityContext(EntityContext ctx) { this.ctx = ctx; }
		    public void unsetEntityContext() { }
		    public void ejbActivate() { }
		    public void ejbPassivate() { }
		  }
		  public static class ListenerBean implements MessageDrivenBean, javax.jms.MessageListener {
		    public void ejbCreate() { }
		    public void onMessage(javax.jms.Message m) { seen += " mdb:" + App.env("greeting"); }
		    public void setMessageDrivenContext(MessageDrivenContext ctx) { }
		    public void ejbRemove() { }
		  }

		  /** The client: "ORBPORT". */
		  public static void main(String[] args) throws Exception {
		    Hashtable env = new Hashtable();
		    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.obnefen.eas.naming.DefaultInitialContextFactory");
		    env.put(Context.PROVIDER_URL, "eas:iiop//localhost:" + args[0] + "#namingManager");
		    Context ctx = new InitialContext(env);
		    Hello hello = ((HelloHome) PortableRemoteObject.narrow(ctx.lookup("app/Hello"), HelloHome.class)).create();
		    Counter counter = ((CounterHome) PortableRemoteObject.narrow(ctx.lookup("app/Counter"), CounterHome.class)).create(5);
		    ItemHome items = (ItemHome) PortableRemoteObject.narrow(ctx.lookup("app/Item"), ItemHome.class);
		    hello.startTimer();
		    items.create("a", 1).setN(7);
		    String out = hello.env() + " " + counter.next() + counter.next() + " " + items.findByPrimaryKey("a").getN();
		    try { hello.insertAndFail("b"); } catch (RemoteException e) { out += " failed"; }
		    try { items.findByPrimaryKey("b"); } catch (ObjectNotFoundException e) { out += " rolled back"; }
		    hello.fill();
		    out += " " + hello.look();
		    counter.remove();
		    try { counter.next(); } catch (java.rmi.NoSuchObjectException e) { out += " removed"; }
		    try { hello.mandatory(); } catch (javax.transaction.TransactionRequiredException e) { out += " no tx"; }
		    for (int i = 0; i < 100 && hello.seen().split(" ").length < 3; i++) Thread.sleep(100);
		    System.out.println(out + hello.seen());
		    System.exit(0);
		  }
		}
		""";

	/**
	 * Wraps one bean element with class app.App$<name>Bean and a greeting env entry equal to the
	 * lowercased name, so bean("session", "Twice", ...) gives greeting twice.
	 */
	static String bean(String kind, String name, String views, String rest)
	{
		return "<" + kind + "><ejb-name>" + name + "</ejb-name>" + views + "<ejb-class>app.App$" + name + "Bean</ejb-class>" + rest
				+ "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
				+ "<env-entry-value>" + name.toLowerCase() + "</env-entry-value></env-entry>" + "</" + kind + ">";
	}

	/**
	 * The remote home and remote interface elements of a nested App type, e.g. app.App$HelloHome
	 * and app.App$Hello.
	 */
	static String remote(String name)
	{
		return "<home>app.App$" + name + "Home</home><remote>app.App$" + name + "</remote>";
	}

	/**
	 * Stateless with container-managed transactions; Counter replaces Stateless to become
	 * stateful.
	 */
	static final String SESSION = "<session-type>Stateless</session-type><transaction-type>Container</transaction-type>";

	/**
	 * The jdbc/DB ref that App.sql looks up; APP_CONF maps it to the server's data source.
	 */
	static final String DB = "<resource-ref><res-ref-name>jdbc/DB</res-ref-name><res-type>javax.sql.DataSource</res-type>"
			+ "<res-auth>Container</res-auth></resource-ref>";

	/**
	 * Hello's extra refs (Twice, Fruit, Basket, DB) are spliced in by replacing its closing tag.
	 * In the assembly descriptor, Hello and Item are Required on every method, and a third entry
	 * makes Hello's mandatory method Mandatory, so calling it without a transaction fails.
	 */
	static final String EJB_JAR = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\">"
			+ "<enterprise-beans>"
			+ bean("session", "Hello", remote("Hello"), SESSION).replace("</session>",
					"<ejb-local-ref><ejb-ref-name>ejb/Twice</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><local-home>app.App$TwiceHome"
					+ "</local-home><local>app.App$Twice</local><ejb-link>Twice</ejb-link></ejb-local-ref>" + local("Fruit") + local("Basket") + DB + "</session>")
			+ bean("session", "Twice", "<local-home>app.App$TwiceHome</local-home><local>app.App$Twice</local>", SESSION)
			+ bean("session", "Counter", remote("Counter"), SESSION.replace("Stateless", "Stateful"))
			+ bean("entity", "Item", remote("Item"), "<persistence-type>Bean</persistence-type><prim-key-class>java.lang.String"
					+ "</prim-key-class><reentrant>false</reentrant>").replace("</entity>", DB + "</entity>")
			+ bean("message-driven", "Listener", "", "<messaging-type>javax.jms.MessageListener</messaging-type><transaction-type>Container"
					+ "</transaction-type><activation-config><activation-config-property><activation-config-property-name>destinationType"
					+ "</activation-config-property-name><activation-config-property-value>javax.jms.Queue</activation-config-property-value>"
					+ "</activation-config-property></activation-config>")
			+ CmpEntityTest.SHOP_BEANS + "</enterprise-beans>" + CmpEntityTest.SHOP_RELATIONS + "<assembly-descriptor>" + required("Hello")
			+ required("Item") + required("Hello").replace("*", "mandatory").replace("Required", "Mandatory") + CmpEntityTest.SHOP_TX
			+ "</assembly-descriptor></ejb-jar>";

	/**
	 * A local entity ref to the shop bean of that name, e.g. ejb/Fruit linked to Fruit with
	 * shop.S$FruitHome.
	 */
	static String local(String name)
	{
		return "<ejb-local-ref><ejb-ref-name>ejb/" + name + "</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type><local-home>shop.S$" + name
				+ "Home</local-home><local>shop.S$" + name + "</local><ejb-link>" + name + "</ejb-link></ejb-local-ref>";
	}

	/**
	 * Gives every method of the named bean the Required attribute.
	 */
	static String required(String name)
	{
		return "<container-transaction><method><ejb-name>" + name + "</ejb-name><method-name>*</method-name></method>"
				+ "<trans-attribute>Required</trans-attribute></container-transaction>";
	}

	/**
	 * Maps a bean to its global JNDI name, followed by any resource-ref mappings.
	 */
	static String jndi(String name, String jndiName, String refs)
	{
		return "<ejb><ejb-name>" + name + "</ejb-name><jndi-name>" + jndiName + "</jndi-name>" + refs + "</ejb>";
	}

	/**
	 * Maps the beans' jdbc/DB ref to the server's jdbc/ObnefenDB data source.
	 */
	static final String DB_REF = "<resource-ref><res-ref-name>jdbc/DB</res-ref-name><jndi-name>jdbc/ObnefenDB</jndi-name></resource-ref>";

	/**
	 * Inserts the app's bean entries before the shop config's cmp-resource marker and puts the
	 * marker back; Listener's JNDI name is the queue it listens on, and Twice, being local only,
	 * gets none.
	 */
	static final String APP_CONF = CmpEntityTest.SHOP_APP_CONF.replace("<cmp-resource>", jndi("Hello", "app/Hello", DB_REF)
			+ jndi("Counter", "app/Counter", "") + jndi("Item", "app/Item", DB_REF) + jndi("Listener", "jms/EjbQueue", "") + "<cmp-resource>");

	/**
	 * Static and shared, holding the built jar and the compiled classes the client's class path
	 * points at.
	 */
	@TempDir
	static File tmp;

	@Test
	void beansOfADeployedJarAnswerAClientJvmAndSeeTheirJavaCompEnv() throws Exception
	{
		// Called first, so the server's naming can answer the data source lookup below.
		EjbServer.get();
		Connection c = ((DataSource) new InitialContext().lookup("jdbc/ObnefenDB")).getConnection();
		// The BMP Item bean and Hello's count query both use this table, so it must exist before
		// the client runs.
		c.createStatement().execute("CREATE TABLE ITEMS(ID VARCHAR(20) PRIMARY KEY, N INTEGER)");
		c.close();
		// Builds app.jar from the descriptor, the app-conf and the two source files, each given as
		// a path followed by its source text.
		EjbServer.deployJar(new File(tmp, "app.jar"), EJB_JAR, APP_CONF, "app/App.java", APP, "shop/S.java", CmpEntityTest.SHOP);

		// Queues one message before the client starts, so the MDB can add mdb:listener to seen in
		// time for the client's wait loop.
		QueueConnection conn = ((QueueConnectionFactory) new InitialContext().lookup("jms/DefaultQueueConnectionFactory"))
				.createQueueConnection();
		QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createSender((Queue) new InitialContext().lookup("jms/EjbQueue")).send(session.createTextMessage("hi"));
		conn.close();

		// The compiled app classes come before the test's class path, so the client loads the App
		// and shop types built from the sources above.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(tmp, "classes").getPath() + File.pathSeparator + System.getProperty("java.class.path"), "-Dobnefen.server.port=0"));
		// Passes the server's ORB settings to the client as system properties.
		Properties p = EjbServer.orbProperties();
		for (String key : p.stringPropertyNames())
			cmd.add("-D" + key + "=" + p.getProperty(key));
		// The main class and, as its only argument, the ORB port that the client puts into its
		// naming URL.
		cmd.addAll(List.of("app.App", "" + EjbServer.port));
		Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		client.getOutputStream().close();
		// Waits at most 60 seconds and kills the client if it is still running, then checks
		// whatever it printed.
		if (!client.waitFor(60, TimeUnit.SECONDS))
			client.destroyForcibly();
		String answer = new String(client.getInputStream().readAllBytes());
		// Timer and MDB entries may come in either order, so after the fixed prefix each is
		// checked with contains.
		assertTrue(answer.startsWith("twice:xx hello 1 67 7 failed rolled back 2 [date, fig] removed no tx ") && answer.contains(" mdb:listener")
				&& answer.contains(" timer:hello"), answer);
	}
}
