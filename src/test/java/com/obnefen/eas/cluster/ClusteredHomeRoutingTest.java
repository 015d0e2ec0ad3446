/*
 * Runs two servers, s1 and s2, each in a child JVM started on this class's main, in a new domain
 * with clusters. Each child sets cluster c1 to system container default, boots, replaces its EJB
 * container with one holding the clustered Where bean and prints its ORB port. The test waits for
 * both ports and looks up the home on s1 until its reference carries two IIOP profiles. It calls
 * the home, stops s1 by closing its input, and expects later calls to reach s2. A child stops when
 * its standard input ends, which the finally block uses before killing any child still running.
 */
package com.obnefen.eas.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.eas.api.container.J2EEComponentContainer;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.domainmanager.createtool.CreateDomainCommand;
import com.obnefen.eas.ejb.EjbServer;
import com.obnefen.eas.ejb.container.ReflectiveEjbContainer;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.naming.DefaultInitialContextFactory;
import com.obnefen.eas.serverbus.kernlet.ServerBusKernletTest;
import com.obnefen.eas.systemcontainer.DefaultSystemContainer;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.Volume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of domain "Domain with clusters" whose cluster c1 is the system container "default",
 * each created and booted by the harness in a JVM of its own, deploy a clustered stateless bean:
 * the home a client looks up on s1 routes its calls to s2 once s1 has stopped.
 */
class ClusteredHomeRoutingTest
{
	@TempDir
	File baseDir;

	public interface WhereHome extends EJBHome
	{
		Where create() throws CreateException, RemoteException;
	}

	public interface Where extends EJBObject
	{
		String server() throws RemoteException;
	}

	/**
	 * Stateless bean whose server() returns the name of the server it runs on; that name tells the
	 * test which member answered.
	 */
	public static class WhereBean implements SessionBean
	{
		public void ejbCreate() { }
		public String server() { return Util.getServerName(); }
		public void setSessionContext(SessionContext ctx) { }
		public void ejbRemove() { }
		public void ejbActivate() { }
		public void ejbPassivate() { }
	}

	/**
	 * Prefix for the binary names of the nested classes (Outer$Inner), used as the home, remote
	 * and bean class names in the generated ejb-jar.xml.
	 */
	static final String T = ClusteredHomeRoutingTest.class.getName() + "$";

	/**
	 * A server: creates and boots server args[2] of domain args[1] under args[0], deploys the
	 * clustered bean, prints its ORB port and runs until its input ends.
	 */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.getProperties().putAll(EjbServer.orbProperties());
		// Binding port 0 gets a free port from the system, which is released at once so the server
		// can take it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("obnefen.server.port", "" + port);
		// A base directory for each server keeps the two processes' domain trees apart.
		File base = new File(args[0], args[2]);
		base.mkdirs();
		File domainDir = ServerHarness.createDomain(base, args[1], args[2], CreateDomainCommand.DOMAIN_WITH_CLUSTERS);
		ObnefenPreferences c1 = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + args[1] + "/clusters/c1");
		c1.put("systemContainerName", "default");
		c1.put("replicationLevel", "1");
		// flush stores the c1 settings before the server boots.
		c1.flush();
		File config = Util.getConfigDir();
		config.mkdirs();
		// Writes the group communication stack used by the server bus tests into the server's
		// config directory.
		FileWriter w = new FileWriter(new File(config, "jgroups.conf"));
		w.write(ServerBusKernletTest.STACK);
		w.close();
		ServerHarness server = ServerHarness.boot(domainDir, args[1], args[2]);
		try {
			deploy(server, base);
			// Printed only after deploy returns, so a parent that reads PORT knows the bean is in
			// place.
			System.out.println("PORT " + port);
			System.out.flush();
			// Reads and drops input until it ends, which happens when the parent closes this
			// process's input.
			while (System.in.read() != -1)
				;
		} finally {
			server.stop();
		}
		// System.exit ends the JVM even if server threads are still running.
		System.exit(0);
	}

	/** Deploys the clustered bean to a new EJB container of system container "default", as EjbServer.deploy does. */
	static void deploy(ServerHarness server, File base) throws Exception
	{
		DefaultSystemContainer system = null;
		ReflectiveEjbContainer old = null;
		// Finds system container default among the kernel's kernlets, and the last
		// ReflectiveEjbContainer in it, which is replaced below.
		for (Iterator i = server.kernel().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof DefaultSystemManager) {
				system = (DefaultSystemContainer) ((DefaultSystemManager) k).getSystemContainer("default");
				J2EEComponentContainer[] cc = system.getComponentContainers();
				for (int n = 0; n < cc.length; n++)
					if (cc[n] instanceof ReflectiveEjbContainer)
						old = (ReflectiveEjbContainer) cc[n];
			}
		}
		File jarFile = new File(base, "where.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
		out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
		out.write(("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans>"
			+ "<session><ejb-name>Where</ejb-name><home>" + T + "WhereHome</home><remote>" + T
			+ "Where</remote><ejb-class>" + T + "WhereBean</ejb-class><session-type>Stateless</session-type>"
			+ "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>").getBytes("UTF-8"));
		out.close();
		File appConf = new File(base, "where-obnefen-app-conf.xml");
		// The app conf binds Where at ejb/Where, the name the test looks up, and marks it
		// clustered.
		Files.write(appConf.toPath(), ("<obnefen-app-conf><enterprise-beans><ejb><ejb-name>Where</ejb-name>"
			+ "<jndi-name>ejb/Where</jndi-name><clustered/></ejb></enterprise-beans></obnefen-app-conf>").getBytes("UTF-8"));

		// The old container is stopped, destroyed and removed before a new one with the same
		// container name is added and initialized.
		old.stop();
		old.destroy();
		system.remove(old);
		final ReflectiveEjbContainer container = new ReflectiveEjbContainer();
		container.setContainerName(system.getContainerName());
		system.add(container);
		container.init();
		DefaultMetaModelFactory factory = new DefaultMetaModelFactory()
		{
			// Before making the jar, points the inherited delegate at the new container's create
			// operations for this factory, so the parsed model is built from the container's own
			// elements.
			public EjbJar createEjbJar()
			{
				delegate = container.getMetaModelFactoryCreateOperations(this);
				return super.createEjbJar();
			}
		};
		DeploymentParser parser = new DeploymentParser();
		parser.setModelFactory(factory);
		// Parses the ejb-jar from the jar's root directory together with the app conf, using the
		// factory above.
		EjbJar jar = (EjbJar) parser.ejbJar2Model(Volume.openVolume(jarFile, null).getRootDir(), false, appConf);
		jar.setName("where.jar");
		jar.setDeployedAppName("where");
		// The jar is added before start so the container starts with the bean deployed.
		container.addEjbJar(jar);
		container.start();
	}

	static Process start(File baseDir, String domain, String server) throws Exception
	{
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		ClassLoader loader = ClusteredHomeRoutingTest.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			for (int i = 0; i < urls.length; i++)
				cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
		}
		// Starts this class's main in a new JVM with the same java binary and class path; the
		// security manager flag lets the child install one at run time, and its error output goes
		// to this process's.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.security.manager=allow", "-cp", cp.toString(), ClusteredHomeRoutingTest.class.getName(),
			baseDir.getPath(), domain, server).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	static int port(Process p) throws Exception
	{
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Skips other output until the PORT line; returns -1 if the output ends first.
		while ((line = out.readLine()) != null && !line.startsWith("PORT "))
			;
		return line == null ? -1 : Integer.parseInt(line.substring(5));
	}

	/** The IIOP profiles of a reference: one for each member whose home the cluster stub holds. */
	static int profiles(Object stub)
	{
		// Writes the stub to a stream of its own ORB and reads it back as an IOR, so its tagged
		// profiles can be counted.
		ObjectImpl o = (ObjectImpl) stub;
		OutputStream out = o._orb().create_output_stream();
		out.write_Object(o);
		IOR ior = IORHelper.read(out.create_input_stream());
		int n = 0;
		// Counts only IIOP profiles; others in the IOR are ignored.
		for (int i = 0; i < ior.profiles.length; i++)
			if (ior.profiles[i].tag == TAG_INTERNET_IOP.value)
				n++;
		return n;
	}

	@Test
	void aClusteredHomeRoutesACallToTheOtherMemberWhenTheFirstStops() throws Exception
	{
		// A time-based domain name keeps each run's domain apart from earlier ones.
		String domain = "d" + System.currentTimeMillis();
		Process s1 = start(baseDir, domain, "s1");
		Process s2 = start(baseDir, domain, "s2");
		try {
			// Only s1's port is used; reading s2's PORT line just waits until s2 has deployed too.
			int p1 = port(s1);
			port(s2);
			// The client in this JVM needs the same ORB settings as the servers.
			System.getProperties().putAll(EjbServer.orbProperties());
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, DefaultInitialContextFactory.class.getName());
			env.put(Context.PROVIDER_URL, "eas:iiop//127.0.0.1:" + p1 + "#namingManager");
			// s1 rebinds the cluster home with s2's home once s2's service appears on the bus
			WhereHome home = null;
			// Up to 100 lookups 200 ms apart, about 20 seconds, repeated until the reference
			// carries two profiles.
			for (int n = 0; n < 100 && (home == null || profiles(home) < 2); n++) {
				if (n > 0)
					Thread.sleep(200);
				home = (WhereHome) PortableRemoteObject.narrow(new InitialContext(env).lookup("ejb/Where"), WhereHome.class);
			}
			assertEquals(2, profiles(home));
			// With both members up, the first call goes to s1.
			assertEquals("s1", home.create().server());
			// Ends s1's read loop, so it stops its server and exits; the wait gives it up to 30
			// seconds.
			s1.getOutputStream().close();
			s1.waitFor(30, TimeUnit.SECONDS);
			// s1 ends without a GIOP CloseConnection, so a call sent on its old connection fails
			// "completed maybe" and drops s1's profile; the home's next calls go to s2
			try {
				home.create();
			} catch (MarshalException e) {
			}
			// Two calls to s2 show that the routing holds beyond a single retry.
			assertEquals("s2", home.create().server());
			assertEquals("s2", home.create().server());
		} finally {
			// Closes both inputs on every path so the children end, then kills any child still
			// running after 30 seconds.
			s1.getOutputStream().close();
			s2.getOutputStream().close();
			if (!s1.waitFor(30, TimeUnit.SECONDS))
				s1.destroyForcibly();
			if (!s2.waitFor(30, TimeUnit.SECONDS))
				s2.destroyForcibly();
		}
	}
}
