/*
 * Boots a server through ServerHarness from file-based preferences in a temporary directory. The
 * kernlets are a thread pool, ORB, recovery, JTS and JTA, plus a system container holding only a
 * component transaction manager and the JCA kernlet. Three RARs (notx, localtx and xa) are written
 * as jar files and parsed before boot, because createContainers reads Container.connectors while
 * the server starts. Tests obtain connection factories or inbound providers through
 * system.getService and judge behaviour by the entries TestAdapter adds to its shared log. clear
 * empties that log after each test, and stop checks it once the server is down.
 */
package com.obnefen.eas.connector.kernlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.comm.DefaultInvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultResourceReference;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingRequest;
import com.obnefen.eas.api.service.InboundMessagingTerminator;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.OutboundResourceAdapterService;
import com.obnefen.eas.comptx.ComponentTransactionManagerKernlet;
import com.obnefen.eas.jta.JTAKernlet;
import com.obnefen.eas.jts.JTSKernlet;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.orb.DefaultOrbKernlet;
import com.obnefen.eas.recovery.RecoveryKernlet;
import com.obnefen.eas.systemcontainer.DefaultSystemContainer;
import com.obnefen.eas.threadpool.ThreadPoolKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.Volume;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.Work;
import javax.transaction.RollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resource adapters on a booted server: the JCA kernlet of a system container starts a RAR with
 * its BootstrapContext, hands out pooled connections of its outbound connection factories with
 * no transaction, local transactions and XA under the JTA transaction manager, and delivers the
 * adapter's inbound messages to an endpoint.
 */
class ConnectorArchitectureKernletTest {

	/**
	 * JUnit supplies one directory for the whole class; the RAR files and the preference tree are
	 * created under it.
	 */
	@TempDir
	static File dir;

	static ServerHarness server;

	/**
	 * Found by boot among the kernel's kernlets. lookup and register ask it for services, and tm
	 * reaches the transaction manager through its JCA kernlet.
	 */
	static Container system;

	static Management management;

	/**
	 * A system container holding only its component transaction manager and its JCA kernlet,
	 * created as DefaultSystemContainer.createContainers creates them; the RARs are added as its
	 * deployment adds them.
	 */
	public static class Container extends DefaultSystemContainer {
		/**
		 * Static because the server creates Container itself from its class name. boot must fill
		 * this list before ServerHarness.boot so that createContainers can add each RAR.
		 */
		static final List connectors = new ArrayList();

		/**
		 * The order matters. The transaction manager is added and initialised first. Then the JCA
		 * kernlet is added, configured from the JCA preference node, given every parsed connector,
		 * and only then initialised.
		 */
		protected void createContainers() throws Exception {
			compTxManager = new ComponentTransactionManagerKernlet();
			add(compTxManager);
			compTxManager.init();
			connectorContainer = new ConnectorArchitectureKernlet();
			add(connectorContainer);
			connectorContainer.configure(preferences.node("JCA"));
			for (int i = 0; i < connectors.size(); i++)
				connectorContainer.addConnector((Connector) connectors.get(i));
			connectorContainer.init();
		}

		ConnectorArchitectureKernlet jca() {
			return connectorContainer;
		}

		/**
		 * Any exception from createContainers is rethrown wrapped in a RuntimeException.
		 */
		protected void _doStart() {
			try {
				createContainers();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The naming service JTS binds its factory in (stand-in: it binds nothing). */
	public static class Naming extends AbstractKernlet implements BeanContextServiceProvider {
		/**
		 * Management inherits this constructor, so both kernlets get run level -1.
		 */
		public Naming() {
			setRunLevel(-1);
		}

		public void configure(ObnefenPreferences prefs) {
		}

		/**
		 * Registers this kernlet in its bean context as the provider of NamingService. Management
		 * overrides this method to register itself for J2EEManagementService instead.
		 */
		protected void doInit() {
			((BeanContextServices) getBeanContext()).addService(NamingService.class, this);
		}

		public Object getService(BeanContextServices bcs, Object requestor, Class c, Object selector) {
			// Each request gets a new dynamic proxy of NamingService. hashCode and equals follow
			// the proxy's identity, and every other method returns null, so binding through it
			// stores nothing.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { NamingService.class },
					(proxy, m, a) -> m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
							: m.getName().equals("equals") ? Boolean.valueOf(proxy == a[0]) : null);
		}

		public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
		}

		public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class c) {
			return Collections.EMPTY_LIST.iterator();
		}
	}

	/** The management service the kernlets register their managed objects with (stand-in). */
	public static class Management extends Naming implements J2EEManagementService {
		/**
		 * A fresh MBeanServer referenced only here. resourceAdapterStartsWithItsBootstrapContext
		 * queries it for the xa adapter's managed object.
		 */
		final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();

		protected void doInit() {
			((BeanContextServices) getBeanContext()).addService(J2EEManagementService.class, this);
		}

		/**
		 * Every request gets this same instance, unlike Naming's per-request proxy.
		 */
		public Object getService(BeanContextServices bcs, Object requestor, Class c, Object selector) {
			return this;
		}

		public MBeanServer getMBeanServer() {
			return mbeanServer;
		}

		/**
		 * These return the d1 domain and s1 server that boot's preference path and
		 * ServerHarness.boot also use.
		 */
		public String getDomainNamePart() {
			return "d1";
		}

		public String getServerNamePart() {
			return "s1";
		}

		public boolean isRemoteMBeanServerAvailable() {
			return false;
		}
	}

	/**
	 * Prefix for every class the descriptors name; nested classes are written as T + "$Name",
	 * their binary names.
	 */
	static final String T = TestAdapter.class.getName();

	/** ra.xml of a connector with one connection definition of the test adapter. */
	static String raXml(String name, String txSupport, boolean inbound) {
		// Only an inbound connector declares the resource adapter class, its Greeting property
		// with value hello, and a Listener message listener with Spec as activation spec. Every
		// connector gets one connection definition naming Factory, ConnectionFactory,
		// ConnectionFactoryImpl, Connection and ConnectionImpl, and txSupport is written verbatim
		// as transaction-support.
		return "<connector xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.5\">"
				+ "<display-name>" + name + "</display-name><vendor-name>test</vendor-name><eis-type>test</eis-type>"
				+ "<resourceadapter-version>1.0</resourceadapter-version><resourceadapter>"
				+ (inbound ? "<resourceadapter-class>" + T + "</resourceadapter-class>"
						+ "<config-property><config-property-name>Greeting</config-property-name>"
						+ "<config-property-type>java.lang.String</config-property-type>"
						+ "<config-property-value>hello</config-property-value></config-property>" : "")
				+ "<outbound-resourceadapter><connection-definition>"
				+ "<managedconnectionfactory-class>" + T + "$Factory</managedconnectionfactory-class>"
				+ "<connectionfactory-interface>" + T + "$ConnectionFactory</connectionfactory-interface>"
				+ "<connectionfactory-impl-class>" + T + "$ConnectionFactoryImpl</connectionfactory-impl-class>"
				+ "<connection-interface>" + T + "$Connection</connection-interface>"
				+ "<connection-impl-class>" + T + "$ConnectionImpl</connection-impl-class></connection-definition>"
				+ "<transaction-support>" + txSupport + "</transaction-support>"
				+ "<reauthentication-support>false</reauthentication-support></outbound-resourceadapter>"
				+ (inbound ? "<inbound-resourceadapter><messageadapter><messagelistener>"
						+ "<messagelistener-type>" + T + "$Listener</messagelistener-type>"
						+ "<activationspec><activationspec-class>" + T + "$Spec</activationspec-class></activationspec>"
						+ "</messagelistener></messageadapter></inbound-resourceadapter>" : "")
				+ "</resourceadapter></connector>";
	}

	/** Parses a RAR holding the given ra.xml and a server descriptor naming its connection factory. */
	static Connector rar(String name, String txSupport, boolean inbound) throws Exception {
		// Writes a jar with ra.xml and the server descriptor. The server descriptor gives the
		// connection definition the JNDI name eis/<name>, which lookup later passes as its
		// selector.
		File file = new File(dir, name + ".rar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new JarEntry("META-INF/ra.xml"));
		out.write(raXml(name, txSupport, inbound).getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("META-INF/obnefen-app-conf.xml"));
		out.write(("<obnefen-app-conf><connector><outbound-resourceadapter><connection-definition>"
				+ "<jndi-name>eis/" + name + "</jndi-name></connection-definition></outbound-resourceadapter>"
				+ "</connector></obnefen-app-conf>").getBytes("UTF-8"));
		out.close();
		// Opens the file just written as a volume, hands its root to DeploymentParser.rar2Model,
		// and uses the result as a Connector.
		return (Connector) new DeploymentParser().rar2Model(Volume.openVolume(file, null).getRootDir(), false, null);
	}

	@BeforeAll
	static void boot() throws Exception {
		// Binds port 0 to let the system pick a free port, closes the socket, and hands that port
		// number to the server through obnefen.server.port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("obnefen.server.port", "" + port);
		System.setProperty("obnefen.local.host", "127.0.0.1");
		System.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
		System.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
		// Preferences are read from files under dir/preferences/systemPrefs, so the nodes written
		// below are what the server boots from.
		System.setProperty(ObnefenPreferencesManager.FACTORY_PROPERTY, FileSystemBasedObnefenPreferencesFactory.class.getName());
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(dir, "preferences/systemPrefs"));
		// The node path carries the domain d1 and server s1 that ServerHarness.boot is given
		// below.
		ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
		server.put("servername", "s1");
		server.put("domainname", "d1");
		ObnefenPreferences k = server.node("kernlets");
		k.node("ThreadPool").put("kernlet.classname", ThreadPoolKernlet.class.getName());
		k.node("ThreadPool/threadpools/DefaultThreadPool").put("name", "DefaultThreadPool");
		k.node("ThreadPool/threadpools/DefaultCORBAThreadPool").put("name", "DefaultCORBAThreadPool");
		k.node("ManagementKernlet").put("kernlet.classname", Management.class.getName());
		k.node("NamingKernlet").put("kernlet.classname", Naming.class.getName());
		k.node("ORB").put("kernlet.classname", DefaultOrbKernlet.class.getName());
		// A colon-separated list of ORB initializer classes from the JTS and JTA packages.
		k.node("ORB").put("orbInitializerClasses", "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.jta.CurrentImplRegistrar");
		k.node("RecoveryManager").put("kernlet.classname", RecoveryKernlet.class.getName());
		k.node("RecoveryManager").put("dir", "recovery");
		k.node("JTS").put("kernlet.classname", JTSKernlet.class.getName());
		k.node("JTA").put("kernlet.classname", JTAKernlet.class.getName());
		// Container is named by class, so the server creates its own instance; boot finds that
		// instance again among the kernel's kernlets.
		k.node("System").put("kernlet.classname", Container.class.getName());
		k.node("System").put("containerName", "jca");

		// The RARs must be in Container.connectors before boot, since createContainers reads the
		// list during startup. Only xa is inbound.
		Container.connectors.add(rar("notx", "NoTransaction", false));
		Container.connectors.add(rar("localtx", "LocalTransaction", false));
		Container.connectors.add(rar("xa", "XATransaction", true));
		ConnectorArchitectureKernletTest.server = ServerHarness.boot(dir, "d1", "s1");
		// Walks every kernlet of the booted kernel and keeps the Container and Management
		// instances for the tests.
		for (Iterator i = ConnectorArchitectureKernletTest.server.kernel().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Container)
				system = (Container) o;
			if (o instanceof Management)
				management = (Management) o;
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// server stays null if boot threw before ServerHarness.boot returned, and then nothing is
		// stopped.
		if (server != null)
			server.stop();
		// clear emptied the log after the last test, so the only entry expected is the single
		// adapter's stop. A second started TestAdapter or a late failed delivery would add
		// entries.
		assertEquals("[ra stop]", TestAdapter.log.toString());
	}

	@AfterEach
	void clear() {
		TestAdapter.log.clear();
	}

	/** The connection factory of a resource-ref, got as the naming module gets it. */
	static TestAdapter.ConnectionFactory lookup(String jndiName) throws Exception {
		return lookup(jndiName, "Shareable");
	}

	static TestAdapter.ConnectionFactory lookup(String jndiName, String sharingScope) throws Exception {
		// Builds a resource reference with application authorization and the given sharing scope;
		// its JNDI name selects the connector.
		DefaultResourceReference ref = new DefaultResourceReference();
		ref.setName("eis/Ref");
		ref.setJndiName(jndiName);
		ref.setType(TestAdapter.ConnectionFactory.class.getName());
		ref.setAuthorization(ResourceReference.AUTHORIZATION_APPLICATION);
		ref.setSharingScope(sharingScope);
		Object requestor = new Object();
		// The JNDI name is the service selector, passed with a fresh requestor and a revocation
		// listener that does nothing. The factory the service creates is cast to the adapter's
		// ConnectionFactory interface, the type the reference names.
		OutboundResourceAdapterService service = (OutboundResourceAdapterService) system.getService(
				system.jca(), requestor, OutboundResourceAdapterService.class, jndiName,
				(BeanContextServiceRevokedListener) e -> {});
		return (TestAdapter.ConnectionFactory) service.createConnectionFactory(ref);
	}

	static ComponentTransactionManager tm() throws Exception {
		// The JCA kernlet's transaction manager; the tests begin, commit, roll back and suspend
		// transactions through it on the test thread.
		return system.jca().getComponentTransactionManager();
	}

	@Test
	void resourceAdapterStartsWithItsBootstrapContext() throws Exception {
		// TestAdapter.start sets started, and only the xa connector declares the adapter class, so
		// this is the xa adapter.
		TestAdapter ra = TestAdapter.started;
		assertNotNull(ra);
		// hello comes from the Greeting config property in xa's ra.xml, applied through
		// setGreeting.
		assertEquals("hello", ra.greeting);
		final List ran = new ArrayList();
		// doWork must have run the work before it returns, and the assertion below requires that
		// it ran on this very thread.
		ra.context.getWorkManager().doWork(new Work() {
			public void run() {
				ran.add(Thread.currentThread());
			}

			public void release() {
			}
		});
		assertEquals(Collections.singletonList(Thread.currentThread()), ran);
		assertNotNull(ra.context.getXATerminator());
		assertNotNull(ra.context.createTimer());
		// Exactly one ResourceAdapter managed object named xa must be registered in Management's
		// MBean server.
		assertEquals(1, management.mbeanServer.queryNames(new ObjectName("*:j2eeType=ResourceAdapter,name=xa,*"), null)
				.size());
	}

	@Test
	void noTransactionConnectionGoesBackToThePoolWhenClosed() throws Exception {
		// Trace: c1 gets a new managed connection mc, and closing it logs cleanup. c2 then gets mc
		// back, because Factory matches the first candidate. c3, requested while mc is in use,
		// gets a new one. Each close logs one cleanup, three in all.
		TestAdapter.ConnectionFactory cf = lookup("eis/notx");
		TestAdapter.Connection c1 = cf.getConnection();
		c1.send("a");
		c1.close();
		TestAdapter.Connection c2 = cf.getConnection();
		TestAdapter.Connection c3 = cf.getConnection();
		assertSame(c1.managed(), c2.managed());
		assertNotSame(c2.managed(), c3.managed());
		c2.close();
		c3.close();
		String mc = c1.managed().name;
		assertEquals("[" + mc + " send a, " + mc + " cleanup, " + mc + " cleanup, " + c3.managed().name + " cleanup]",
				TestAdapter.log.toString());
	}

	@Test
	void localTransactionSharesOneConnectionAndCommits() throws Exception {
		// Within one transaction both handles share one managed connection. Its local transaction
		// begins once, before any send, and commit ends it. Closing the handles inside the
		// transaction logs no cleanup.
		TestAdapter.ConnectionFactory cf = lookup("eis/localtx");
		tm().begin();
		TestAdapter.Connection c1 = cf.getConnection();
		TestAdapter.Connection c2 = cf.getConnection();
		assertSame(c1.managed(), c2.managed());
		c1.send("a");
		c2.send("b");
		c1.close();
		c2.close();
		tm().commit();
		String mc = c1.managed().name;
		assertEquals("[" + mc + " local begin, " + mc + " send a, " + mc + " send b, " + mc + " local commit]",
				TestAdapter.log.toString());
	}

	@Test
	void xaConnectionIsEnlistedAndRolledBack() throws Exception {
		// The XA branch starts when the connection is obtained and ends before the rollback. There
		// is no prepare entry because nothing is committed.
		TestAdapter.ConnectionFactory cf = lookup("eis/xa");
		TestAdapter.log.clear(); // the connection recovery asked for the adapter's in-doubt branches
		tm().begin();
		TestAdapter.Connection c = cf.getConnection();
		c.send("a");
		c.close();
		tm().rollback();
		String mc = c.managed().name;
		assertEquals("[" + mc + " xa start, " + mc + " send a, " + mc + " xa end, " + mc + " xa rollback]",
				TestAdapter.log.toString());
	}

	/** An unshared connection that a transaction marked for rollback refuses is destroyed. */
	@Test
	void connectionThatCannotBeEnlistedIsDestroyed() throws Exception {
		TestAdapter.ConnectionFactory cf = lookup("eis/xa", "Unshareable");
		TestAdapter.log.clear();
		tm().begin();
		try {
			// Marking the transaction rollback-only before getConnection makes enlistment of the
			// unshared connection fail. The caller gets a ResourceException, and the log must hold
			// only that connection's destroy, with no xa start.
			tm().setRollbackOnly();
			assertThrows(ResourceException.class, () -> cf.getConnection());
		} finally {
			// Ends the transaction even when the assertion fails, so later tests do not start
			// inside it on this thread.
			tm().rollback();
		}
		assertTrue(TestAdapter.log.toString().matches("\\[mc\\d+ destroy\\]"), TestAdapter.log.toString());
	}

	@Test
	void localAndXAConnectionsInOneTransactionRollBackTogether() throws Exception {
		TestAdapter.ConnectionFactory local = lookup("eis/localtx");
		TestAdapter.ConnectionFactory xa = lookup("eis/xa");
		// Drops the entries of both lookups, so that only what the transaction causes is compared.
		TestAdapter.log.clear();
		tm().begin();
		TestAdapter.Connection c1 = local.getConnection();
		TestAdapter.Connection c2 = xa.getConnection();
		c1.send("a");
		c2.send("b");
		c1.close();
		c2.close();
		// The local begin comes when c1 is obtained, before the xa start. commit then throws
		// RollbackException, the XA branch ends, and both resources roll back, local first.
		assertThrows(RollbackException.class, () -> tm().commit());
		String l = c1.managed().name, x = c2.managed().name;
		assertEquals("[" + l + " local begin, " + x + " xa start, " + l + " send a, " + x + " send b, " + x + " xa end, "
				+ l + " local rollback, " + x + " xa rollback]", TestAdapter.log.toString());
	}

	/**
	 * An endpoint's container: each call runs the bean in an invocation block. The bean refuses
	 * the text "fail", which its block records as a system exception.
	 */
	static class Endpoint implements InvocationBlockFactory {
		/**
		 * Synchronized because the adapter's work thread adds to it while the test thread polls
		 * it.
		 */
		final List received = Collections.synchronizedList(new ArrayList());

		public ClassLoader getClassLoader() {
			return getClass().getClassLoader();
		}

		/**
		 * The selector is the Method itself. createInvocationBlock receives it back and names each
		 * received entry after it, for example onMessage hi.
		 */
		public Object getSelector(Class interfaceClass, Method method) {
			return method;
		}

		public InvocationBlock createInvocationBlock(ObjectID id, final Object selector) {
			return new DefaultInvocationBlock(id) {
				// args[0] is the listener's text: fail throws, and anything else is recorded as
				// method name and text.
				protected Object handleInvocation(Object key, Object[] args) {
					if ("fail".equals(args[0]))
						throw new IllegalStateException("refused");
					received.add(((Method) selector).getName() + " " + args[0]);
					return null;
				}

				// No transaction manager is given to the block, and requiresTransaction below
				// answers false for every call.
				protected ComponentTransactionManager getComponentTransactionManager() {
					return null;
				}
			};
		}

		public boolean requiresTransaction(ObjectID id, Object selector) {
			return false;
		}

		public ObjectID preinvoke(ObjectID id) {
			return id;
		}
	}

	/** Registers an endpoint for the xa adapter's listener, with or without container transactions. */
	static InboundMessagingTerminator register(Endpoint endpoint, boolean managedTransactions) throws Exception {
		// Asks for the xa adapter's Listener messaging type; the request also serves as the
		// selector under which system provides the InboundMessagingProvider.
		InboundMessagingRequest request = new InboundMessagingRequest();
		request.setResourceAdapterName("xa");
		request.setMessagingType(TestAdapter.Listener.class);
		InboundMessagingProvider provider = (InboundMessagingProvider) system.getService(system.jca(),
				new Object(), InboundMessagingProvider.class, request, (BeanContextServiceRevokedListener) e -> {});
		// inboundMessageReachesTheEndpoint checks that this destination reaches the adapter, which
		// logs it as activate orders.
		HashMap config = new HashMap();
		config.put("destination", "orders");
		// managedTransactions chooses container transactions around delivery. Each test revokes
		// the returned terminator in finally.
		return provider.registerMessageDrivenBean(null, endpoint, managedTransactions, "xa", "orders",
				"javax.jms.Queue", config);
	}

	@Test
	void inboundMessageReachesTheEndpoint() throws Exception {
		Endpoint endpoint = new Endpoint();
		InboundMessagingTerminator terminator = register(endpoint, false);
		try {
			// deliver only schedules work and returns. The loop therefore polls up to 50 times at
			// 100 ms, five seconds in all, for the endpoint to record the message.
			TestAdapter.started.deliver("hi");
			for (int i = 0; i < 50 && endpoint.received.isEmpty(); i++)
				Thread.sleep(100);
			assertEquals("[onMessage hi]", endpoint.received.toString());
			// Activation must be the only log entry; a failed delivery would have added a delivery
			// failed entry.
			assertEquals("[activate orders]", TestAdapter.log.toString());
		} finally {
			terminator.revokeRegistration();
		}
	}

	/** A listener call whose block records a failure throws that failure to the adapter. */
	@Test
	void failureRecordedByTheListenersBlockIsThrown() throws Exception {
		InboundMessagingTerminator terminator = register(new Endpoint(), false);
		try {
			// No XAResource is passed, and the endpoint was registered without container
			// transactions.
			MessageEndpoint ep = TestAdapter.started.endpointFactory.createEndpoint(null);
			// The IllegalStateException thrown inside the block must reach the caller as that same
			// type.
			assertThrows(IllegalStateException.class, () -> ((TestAdapter.Listener) ep).onMessage("fail"));
		} finally {
			terminator.revokeRegistration();
		}
	}

	/** afterDelivery reports a transaction that it began and that rolled back instead of committing. */
	@Test
	void afterDeliveryReportsAFailedCommit() throws Exception {
		InboundMessagingTerminator terminator = register(new Endpoint(), true);
		try {
			// With managed transactions, beforeDelivery begins a transaction and enlists this
			// resource. Its commit then fails with a rollback code.
			MessageEndpoint ep = TestAdapter.started.endpointFactory.createEndpoint(new TestAdapter.Managed("rb") {
				public void commit(Xid xid, boolean onePhase) throws XAException {
					throw new XAException(XAException.XA_RBROLLBACK);
				}
			});
			ep.beforeDelivery(TestAdapter.Listener.class.getMethod("onMessage", new Class[] { String.class }));
			((TestAdapter.Listener) ep).onMessage("hi");
			// afterDelivery must throw a ResourceException whose cause is the RollbackException
			// from the failed commit.
			assertEquals(RollbackException.class, assertThrows(ResourceException.class, () -> ep.afterDelivery()).getCause().getClass());
		} finally {
			terminator.revokeRegistration();
		}
	}

	/**
	 * Delivery to a transacted endpoint whose XAResource cannot be enlisted fails, and gives the
	 * caller's thread its own context class loader back.
	 */
	@Test
	void failedEnlistmentRestoresTheCallersClassLoader() throws Exception {
		Endpoint endpoint = new Endpoint();
		InboundMessagingTerminator terminator = register(endpoint, true);
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		// A loader distinct from the saved one, so the assertions can tell it apart from any
		// loader the delivery installs.
		ClassLoader caller = new URLClassLoader(new URL[0], saved);
		Thread.currentThread().setContextClassLoader(caller);
		try {
			// start fails with an XA error, so enlisting this resource fails on every delivery.
			final MessageEndpoint ep = TestAdapter.started.endpointFactory.createEndpoint(new TestAdapter.Managed("bad") {
				public void start(Xid xid, int flags) throws XAException {
					throw new XAException(XAException.XAER_RMFAIL);
				}
			});
			// The direct listener call fails, and afterwards the thread's loader must again be the
			// caller's.
			assertThrows(RuntimeException.class, () -> ((TestAdapter.Listener) ep).onMessage("hi"));
			assertSame(caller, Thread.currentThread().getContextClassLoader());
			tm().suspend(); // the transaction whose enlistment failed is still the thread's
			// beforeDelivery also fails, with a ResourceException, and restores the loader; the
			// bean is never reached.
			assertThrows(ResourceException.class,
					() -> ep.beforeDelivery(TestAdapter.Listener.class.getMethod("onMessage", new Class[] { String.class })));
			assertSame(caller, Thread.currentThread().getContextClassLoader());
			assertEquals("[]", endpoint.received.toString());
		} finally {
			// Suspends whatever transaction is left on the thread and restores the saved loader,
			// so later tests do not inherit either.
			tm().suspend();
			Thread.currentThread().setContextClassLoader(saved);
			terminator.revokeRegistration();
		}
	}
}
