package com.obnefen.eas.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.eas.api.container.J2EEComponentContainer;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.ejb.container.ReflectiveEjbContainer;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.eas.systemcontainer.DefaultSystemContainer;
import com.obnefen.eas.systemcontainer.DefaultSystemManager;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * The server of the EJB tests: a created domain booted with all its kernlets, once per VM (the ORB
 * can be set up once), stopped when the VM ends. EJB jars go to the EJB container of its system
 * container "default".
 */
public class EjbServer
{
	static ServerHarness server;
	static File baseDir;
	/** The created domain the server runs. */
	public static File domainDir;
	static DefaultSystemContainer system;
	static ReflectiveEjbContainer container;
	/** The EJB jar deployed last. */
	public static EjbJar ejbJar;
	/** The port of the ORB and the naming service. */
	public static int port;

	/** The ORB and javax.rmi delegates of the project, for the server and client JVMs. */
	public static Properties orbProperties()
	{
		Properties p = new Properties();
		p.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
		p.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
		p.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.obnefen.rmi.impl.PortableRemoteObjectImpl");
		p.setProperty("javax.rmi.CORBA.UtilClass", "com.obnefen.rmi.impl.UtilImpl");
		p.setProperty("javax.rmi.CORBA.StubClass", "com.obnefen.rmi.impl.StubImpl");
		p.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
		p.setProperty("obnefen.local.host", "127.0.0.1");
		return p;
	}

	public static synchronized ServerHarness get() throws Exception
	{
		if (server != null)
			return server;
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		System.setProperty("obnefen.server.port", "" + port);
		System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
		System.getProperties().putAll(orbProperties());
		baseDir = Files.createTempDirectory("ejb-server").toFile();
		domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
		ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
		kernlets.node("EmbeddedDB").put("address", "127.0.0.1");
		kernlets.node("JDBCPool/poolDef/dataSources/InternalDB/dataSourceProperties").put("url",
				"jdbc:hsqldb:hsql://127.0.0.1:" + kernlets.node("EmbeddedDB").getInt("port", 0));
		// the queue of the message-driven beans
		kernlets.node("JMS/resource/destinations/EjbQueue").put("type", "javax.jms.Queue");
		kernlets.node("JMS/resource/destinations/EjbQueue").put("jndiName", "jms/EjbQueue");
		server = ServerHarness.boot(domainDir, "d1", "s1");
		// the user of the default JMS connection factories
		EASRealmRegistry.getRealm("default").createUser("j2ee", "j2ee");
		// other servers of the VM take a port of their own
		System.clearProperty("obnefen.server.port");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run()
			{
				try {
					server.stop();
					Files.walk(baseDir.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		for (Iterator i = server.kernel().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof DefaultSystemManager) {
				system = (DefaultSystemContainer) ((DefaultSystemManager) k).getSystemContainer("default");
				J2EEComponentContainer[] cc = system.getComponentContainers();
				for (int n = 0; n < cc.length; n++)
					if (cc[n] instanceof ReflectiveEjbContainer)
						container = (ReflectiveEjbContainer) cc[n];
			}
		}
		return server;
	}

	public static Object service(Class type) throws Exception
	{
		Kernlet kernlet = (Kernlet) get().kernel().iterator().next();
		return server.kernel().getService(kernlet, kernlet, type, null, kernlet);
	}

	/**
	 * Writes the jar <app>.jar with the ejb-jar.xml, parses it with its obnefen-app-conf.xml as the
	 * system container parses a deployed one, and hands it to a new EJB container in place of the
	 * current one, as a restarting system container does.
	 */
	public static ReflectiveEjbContainer deploy(String app, String ejbJarXml, String appConfXml) throws Exception
	{
		get();
		File jarFile = new File(baseDir, app + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
		out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
		out.write(ejbJarXml.getBytes("UTF-8"));
		out.close();
		File appConf = new File(baseDir, app + "-obnefen-app-conf.xml");
		Files.write(appConf.toPath(), appConfXml.getBytes("UTF-8"));

		container.stop();
		container.destroy();
		system.remove(container);
		container = new ReflectiveEjbContainer();
		container.setContainerName(system.getContainerName());
		system.add(container);
		container.init();

		DefaultMetaModelFactory factory = new DefaultMetaModelFactory()
		{
			public EjbJar createEjbJar()
			{
				delegate = container.getMetaModelFactoryCreateOperations(this);
				return super.createEjbJar();
			}
		};
		DeploymentParser parser = new DeploymentParser();
		parser.setModelFactory(factory);
		EjbJar jar = (EjbJar) parser.ejbJar2Model(Volume.openVolume(jarFile, null).getRootDir(), false, appConf);
		jar.setName(app + ".jar");
		jar.setDeployedAppName(app);
		container.addEjbJar(jar);
		container.start();
		ejbJar = jar;
		return container;
	}

	/**
	 * Compiles the sources (a file name beside the jar, then its text) into classes/ there, packs
	 * those classes with the ejb-jar.xml and obnefen-app-conf.xml into the jar and deploys it with
	 * archive deploy, as bin/eas runs it.
	 */
	public static void deployJar(File jar, String ejbJarXml, String appConfXml, String... sources) throws Exception
	{
		File classes = new File(jar.getParentFile(), "classes");
		classes.mkdirs();
		List<String> javac = new ArrayList<String>(List.of("-proc:none", "-nowarn", "-d", classes.getPath(), "-cp",
				System.getProperty("java.class.path")));
		for (int i = 0; i < sources.length; i += 2)
		{
			File src = new File(jar.getParentFile(), sources[i]);
			src.getParentFile().mkdirs();
			Files.write(src.toPath(), sources[i + 1].getBytes("UTF-8"));
			javac.add(src.getPath());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
		out.write(ejbJarXml.getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("META-INF/obnefen-app-conf.xml"));
		out.write(appConfXml.getBytes("UTF-8"));
		for (File pkg : classes.listFiles())
		{
			for (File f : pkg.listFiles())
			{
				out.putNextEntry(new ZipEntry(pkg.getName() + "/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		out.close();
		StringWriter printed = new StringWriter();
		assertEquals(0, Main.execute(new String[] { "archive", "deploy", "default", jar.getPath() },
				((J2EEManagementService) service(J2EEManagementService.class)).getMBeanServer(),
				new PrintWriter(printed, true), new PrintWriter(printed, true)), printed.toString());
	}
}
