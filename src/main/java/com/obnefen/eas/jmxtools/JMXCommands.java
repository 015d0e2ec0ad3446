/*
 * Turns management operations into JMX invocations made through a J2EE Management EJB: stopping
 * and failing over servers, managing clusters and system containers, deploying and undeploying
 * applications, and creating or removing JMS resources. Each operation is a nested command class.
 * Its typed method builds option arguments, its execute parses them with Getopt into names, builds
 * a JSR77-style ObjectName and calls the shared jmxInvoke. jmxInvoke looks up and creates the
 * management EJB, invokes the operation, removes the EJB and turns most failures into a logged
 * null. Static wrappers on the outer class make a fresh command per call, and main picks a
 * String[] wrapper by reflection. Shared static state is limited to the default naming context,
 * lazily cached Class objects and the once-built JNDI properties.
 */
package com.obnefen.eas.jmxtools;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.util.AbstractToolCommandClassic;
import com.obnefen.eas.util.Util;
import com.obnefen.util.Getopt;
import com.obnefen.util.LongOpt;
import com.obnefen.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.ejb.EJBObject;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/** 
 * Command line tool wrapper for JSR77 MBeans. 
 */
public class JMXCommands {
	/**
	 * The context stored here is used by every later createManagementEJB call in any command and
	 * is never closed by it; passing null makes each call open and close its own InitialContext
	 * again.
	 */
	public static void setDefaultInitialContext(InitialContext c) {
		defaultInitialContext = c;
	}

	/**
	 * Shared by all command instances; null means no caller-supplied context.
	 */
	static InitialContext defaultInitialContext;

	/**
	 * Lazily filled by main so the Class.forName lookup runs once per JVM.
	 */
	static Class commandsClass;
	/**
	 * Lazily filled Class for String[], used by main as the parameter type when it looks up a
	 * wrapper method by name.
	 */
	static Class stringArrayClass;

	/**
	 * String[] wrappers join the arguments into one space-separated string with toString and pass
	 * it to the command's single-string execute overload. Arguments that themselves contain spaces
	 * lose their boundaries in the join.
	 */
	static public void stopServer(String[]args) throws Exception {
		new StopServer().execute(toString(args));
	}

	/**
	 * Typed wrappers skip the join and let the command build its own option array.
	 */
	static public void stopServer(String domain, String server) throws Exception {
		new StopServer().stopServer(domain, server);
	}

	static public void failoverServer(String[]args)throws Exception {
		new FailoverServer().execute(toString(args));
	}

	static public void failoverServer(String domainname, String servername, String failoverHosts)throws Exception {
		new FailoverServer().failoverServer(domainname, servername, failoverHosts);
	}

	/**
	 * Returns null when the kernel MBean returns null or when jmxInvoke logs a failure.
	 */
	static public String getServerVersion() throws Exception {
		return new GetServerVersion().getServerVersion();
	}

	static public void stopWebDispatcher(String[]args) throws Exception {
		new StopWebDispatcher().execute(toString(args));
	}

	static public void stopWebDispatcher(String sdomain,  String server) throws Exception {
		new StopWebDispatcher().stopWebDispatcher();
	}

	/**
	 * The replication level travels as text through the option array and is parsed back into an
	 * Integer by CreateCluster.execute.
	 */
	static public void createCluster(String domainName, String clusterName, String containerName, String descriptionText, int replicationLevel) throws Exception {
		new CreateCluster().createCluster(domainName, clusterName, containerName, descriptionText, replicationLevel);
	}

	/**
	 * Unlike most String[] wrappers, this one hands the array to execute unchanged instead of
	 * joining it first.
	 */
	static public void createCluster(String[]args) throws Exception {
		new CreateCluster().execute(args);
	}

	static public void removeCluster(String domainName, String clusterName) throws Exception {
		new RemoveCluster().removeCluster(domainName, clusterName);
	}

	static public void removeCluster(String[]args) throws Exception {
		new RemoveCluster().execute(toString(args));
	}

	static public String[] listClusters(String domainName) throws Exception {
		return new ListClusters().listClusters(domainName);
	}

	/**
	 * ListClusters.execute does nothing, so the array form goes straight to getClusterNames to get
	 * a result back.
	 */
	static public String[] listClusters(String[] args) throws Exception {
		return new ListClusters().getClusterNames(args);
	}

	static public String[] listServers(String domainName) throws Exception {
		return new ListServers().listServers(domainName);
	}

	/**
	 * Same pattern as listClusters: the array goes to getServerNames because execute is empty.
	 */
	static public String[] listServers(String[] args) throws Exception {
		return new ListServers().getServerNames(args);
	}

	static public String[] listSystemContainers(String domainName, String serverName) throws Exception {
		return new ListSystemContainers().listSystemContainers(domainName, serverName);
	}

	/**
	 * Returns decoded container names, or an empty array when the remote call fails.
	 */
	static public String[] listSystemContainers(String[] args) throws Exception {
		return new ListSystemContainers().getSystemContainerNames(args);
	}

	static public void createSystemContainer(String[] args) throws Exception {
		new CreateSystemContainer().execute(toString(args));
	}

	static public void createSystemContainer(String domainname, String servername, String systemname) throws Exception {
		new CreateSystemContainer().createSystemContainer(domainname, servername, systemname);
	}

	/**
	 * Returns false both when the server reports it is not alive and when the call fails.
	 */
	static public boolean pingServer(String[] args) throws Exception {
		return new PingServer().ping(args);
	}

	static public boolean pingServer(String domainname, String servername) throws Exception {
		return new PingServer().pingServer(domainname, servername);
	}

	static public void removeSystemContainer(String[] args) throws Exception {
		new RemoveSystemContainer().execute(toString(args));
	}

	static public void removeSystemContainer(String domainname, String servername, String systemname) throws Exception {
		new RemoveSystemContainer().removeSystemContainer(domainname, servername, systemname);
	}

	static public void startSystemContainer(String[] args) throws Exception {
		new StartSystemContainer().execute(toString(args));
	}

	static public void startSystemContainer(String domainname, String servername, String systemname) throws Exception {
		new StartSystemContainer().startSystemContainer(domainname, servername, systemname);
	}

	static public void stopSystemContainer(String[] args) throws Exception {
		new StopSystemContainer().execute(toString(args));
	}

	/**
	 * A null systemName sends no -system option, so the kernel receives null as the system
	 * argument.
	 */
	static public String extract(String systemName) throws Exception {
		return new ExtractCommand().extract(systemName);
	}

	static public void stopSystemContainer(String domainname, String servername, String systemname) throws Exception {
		new StopSystemContainer().stopSystemContainer(domainname, servername, systemname);
	}

	/**
	 * Restarts on one server, or on every server in the domain that hosts the container when the
	 * server name matches a cluster name.
	 */
	static public void restartSystemContainer(
			String domainname,
			String servername,
			String systemname) throws Exception {

		new RestartSystemContainer().restartSystemContainer(
				domainname,
				servername,
				systemname);
	}

	/**
	 * The joined options are parsed by DeployCommand.execute, which then calls the typed deploy
	 * with empty client lists.
	 */
	static public void deploy(String[] args) throws Exception {
		new DeployCommand().execute(toString(args));
	}

	/**
	 * With a null version the repository is asked for the next automatic version before deploying.
	 */
	static public void deploy(
			String domainName,
			String servername,
			String systemname, 
			String appname, 
			String version,
			boolean activate,
			String serverArchive, 
			String[] clientNames, 
			String[] clientArchives,
			boolean restart) throws Exception {

		new DeployCommand().deploy(
				domainName, servername, systemname, appname, version, activate, serverArchive, 
				clientNames, clientArchives, restart);
	}

	/**
	 * Parsed by UndeployCommand.execute, which performs the undeploy directly without the null
	 * checks of the typed form.
	 */
	static public void undeploy(String[] args) throws Exception {
		new UndeployCommand().execute(toString(args));
	}

	/**
	 * Logs and does nothing when systemname or appname is null.
	 */
	static public void undeploy(String domainName, String serverName, String systemname, String appname, String version,
                            boolean restart)
	throws Exception {

		new UndeployCommand().undeploy(domainName, serverName, systemname, appname, version,restart);
	}

	/**
	 * Returns null when the property is unset on the server or the call fails.
	 */
	static public String getServerProperty(String key) throws Exception {
		return new GetServerProperty().getServerProperty(key);
	}

	/**
	 * Example: {"-domain","d1","-server","s1"} becomes "-domain d1 -server s1". The separator is
	 * added only between elements, so an empty array gives "" and a single element has no trailing
	 * space.
	 */
	static String toString(String[] args) {
		StringBuffer sb = new StringBuffer();
		for (int n = 0;n < args.length;n++) {
			sb.append(args[n]);
			if (n < args.length-1) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on StringTokenizer's default whitespace delimiters, so runs of spaces or tabs
	 * collapse. Example: "a  b\tc" gives {"a","b","c"}, and an empty or all-blank string gives a
	 * zero-length array.
	 */
	static String[] toStringArray(String arg) {
		StringTokenizer st = new StringTokenizer(arg);
                ArrayList al = new ArrayList();
                while( st.hasMoreTokens() )
		{
                    al.add(st.nextToken());
                }
                String[] result = new String[al.size()];
                al.toArray(result);
                return result;
	}

	/**
	 * Base for every command. It supplies the JMX plumbing, namely EJB creation, invocation with
	 * error mapping, and JSR77 name decoding, while subclasses supply option parsing and the
	 * target ObjectName.
	 */
	public static abstract class JMXToolCommand extends AbstractToolCommandClassic {
		public JMXToolCommand() {
			// The logger is named after the concrete subclass, so output from StopServer and
			// DeployCommand can be told apart and filtered separately.
			log = Category.getInstance(getClass().getName());
		}
		/**
		 * Commands here expose no description or synopsis text.
		 */
		public String getDescription() { return null; }
		public String getSynopsis() { return null; }

		/**
		 * Takes the value of the name key from an object name string. Example:
		 * "d1:j2eeType=Cluster,name=c1" keeps "j2eeType=Cluster,name=c1", splits on commas, finds
		 * "name=c1" and returns "c1". If several parts start with "name=", the last wins. Without
		 * a colon, indexOf gives -1 and the whole string is scanned. Without any name key, the
		 * result is null.
		 */
		protected String decodeJSR77Name(String objectName) {
			String[] parts = objectName.substring(objectName.indexOf(':') + 1).split(",");
			String namePart = null;
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("name=")) {
					namePart = parts[i];
				}
			}
			if (namePart != null) {
				parts = namePart.split("=");
				return parts[1];
			}
			return null;
		}

		/**
		 * Runs its setup at most once per JVM. Being synchronized and static, concurrent first
		 * callers wait, and later calls return at once because jndiProps is already set.
		 */
		static synchronized protected void initOrb()
		throws Exception
		{
			// A non-null jndiProps is the only marker that setup has finished.
			if (jndiProps != null) {
				return;
			}

			ORB orb;
			ORB defaultOrb
			                = PortableRemoteObjectExt.getDefaultOrb();

			// No ORB has been registered yet, so one is built from the system properties and made
			// the default for later callers.
			if (defaultOrb == null) {
				orb = ORB.init(new String[0],
				               System.getProperties());
				// Activating the root POA manager lets this ORB dispatch incoming requests to
				// local servants; without it the manager stays in its holding state.
				POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
				rootPOA.the_POAManager().activate();
				PortableRemoteObjectExt.setDefaultOrb(orb);
			}
			else {
				orb			= defaultOrb;
			}

			PortableRemoteObjectExt.getState();
			// Publishes the ORB both as a system property and in jndiProps, so contexts built from
			// either source share the same ORB.
			System.getProperties().put("java.naming.corba.orb", orb);
			// jndiProps is assigned before it is filled. Any code that reads it outside this
			// synchronized method could see a partly built set.
			jndiProps				= new Properties();
			jndiProps.put("java.naming.factory.initial", "com.obnefen.eas.naming.DefaultInitialContextFactory");
			jndiProps.put("java.naming.corba.orb", orb);
			// The provider URL comes from Util at setup time and is not refreshed on later calls.
			jndiProps.put("java.naming.provider.url", Util.getNamingServiceProviderURL());

		}

		/**
		 * Lazily cached Class objects shared by all subclasses. They are filled on first use by
		 * createManagementEJB and by both jmxInvoke overloads.
		 */
		static Class managementHomeClass;
		static Class exceptionClass;
		static Class illegalArgumentExceptionClass;
		/**
		 * Uses the context given to setDefaultInitialContext if there is one, else a new
		 * InitialContext built from the environment. The JNDI name defaults to ejb/mgmt/MEJB and
		 * can be overridden with the obnefen.mejb system property.
		 */
		public Management createManagementEJB() throws Exception {
			// Only a context created here is closed afterwards. The shared default context belongs
			// to whoever set it and stays open.
			InitialContext ctx = defaultInitialContext;
			boolean ownCtx = (ctx == null);
			if (ctx == null) {
				ctx				= new InitialContext();
			}

			String mEjbName = System.getProperty("obnefen.mejb", "ejb/mgmt/MEJB");
			Object homeObject;
			try {
				// The finally block closes an own context even when the lookup throws, so no
				// context leaks on a naming failure.
				homeObject = ctx.lookup(mEjbName);
			}
			finally {
				if (ownCtx) ctx.close();
			}

			// The ManagementHome class is loaded once by name and reused. A missing class is
			// rethrown as NoClassDefFoundError.
			Class homeClass = managementHomeClass;
			if (homeClass == null) {
				try {
					homeClass = Class.forName("javax.management.j2ee.ManagementHome");
				}
				catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				managementHomeClass = homeClass;
			}
			// PortableRemoteObject.narrow is needed before casting a reference looked up over
			// RMI-IIOP. Each call then creates a new Management session that the caller must
			// remove.
			ManagementHome home = (ManagementHome)PortableRemoteObject.narrow(homeObject, homeClass);
			return home.create();
		}

		/**
		 * Addresses an MBean by short agent name; for example, "kernel" becomes the ObjectName
		 * "EAS:name=kernel". An MBean wrapper exception is unwrapped to its target and handled by
		 * the outer catches, so the method returns null on failure rather than throwing. An
		 * exception whose class is exactly Exception or IllegalArgumentException logs only its
		 * message. Any other exception, including subclasses such as NumberFormatException, logs
		 * the whole throwable. Lookup and creation failures from createManagementEJB take the same
		 * path.
		 */
		protected Object jmxInvoke(String agent, String method, Object[] args, String[] argtypes) throws Exception {
			try {
				Management mejb = null;
				Object result;
				try {
					mejb = createManagementEJB();
					// Both agent and method are resolved remotely. argtypes must list fully
					// qualified class names in the same order as args.
					result = mejb.invoke(new ObjectName("EAS:name="+agent), method, args, argtypes);
				}
				catch(RuntimeMBeanException e) {
					// Rethrowing the target exception lets the class checks below see the
					// server-side exception instead of its JMX wrapper.
					throw e.getTargetException();
				}
				catch(MBeanException e) {
					throw e.getTargetException();
				}
				// Reached only after a successful invoke. The session EJB is removed here, and any
				// failure to remove it is ignored so that the result is still returned.
				try {
					if (mejb != null)
						((EJBObject)mejb).remove();
				}
				catch(Exception e) { }
				return result;
			}
			catch(UndeclaredThrowableException e) {
				Throwable t				= e.getUndeclaredThrowable();
				log.debug("jmxInvoke",t);
				log.error(t);
			}
			catch(Throwable e) {
				log.debug("jmxInvoke", e);
				// Classes are compared with != rather than instanceof, so only these exact classes
				// count, not their subclasses. Example: an IllegalArgumentException logs its
				// message, while a NumberFormatException logs the full throwable and returns here.
				Class thrownClass = e.getClass();
				Class exClass = exceptionClass;
				if (exClass == null) {
					try {
						exClass = Class.forName("java.lang.Exception");
					}
					catch(ClassNotFoundException ex) {
						throw new NoClassDefFoundError(ex.getMessage());
					}
					exceptionClass = exClass;
				}
				if (thrownClass != exClass) {
					Class thrownClass2 = e.getClass();
					Class iaeClass = illegalArgumentExceptionClass;
					if (iaeClass == null) {
						try {
							iaeClass = Class.forName("java.lang.IllegalArgumentException");
						}
						catch(ClassNotFoundException ex) {
							throw new NoClassDefFoundError(ex.getMessage());
						}
						illegalArgumentExceptionClass = iaeClass;
					}
					if (thrownClass2 != iaeClass) {
						log.error(e);
						return null;
					}
				}
				log.error(e.getMessage());
			}
			return null;
		}

		/**
		 * Same invocation and error mapping as the agent-name overload, but the caller builds the
		 * full ObjectName, which is how domain, server and container MBeans are reached.
		 */
		protected Object jmxInvoke(ObjectName agent, String method, Object[] args, String[] argtypes) throws Exception {
			try {
				Management mejb = null;
				Object result;
				try {
					mejb = createManagementEJB();
					result = mejb.invoke(agent, method, args, argtypes);
				}
				catch(RuntimeMBeanException e) {
					throw e.getTargetException();
				}
				catch(MBeanException e) {
					throw e.getTargetException();
				}
				try {
					if (mejb != null)
						((EJBObject)mejb).remove();
				}
				catch(Exception e) { }
				return result;
			}
			catch(UndeclaredThrowableException e) {
				Throwable t				= e.getUndeclaredThrowable();
				log.debug("jmxInvoke",t);
				log.error(t);
			}
			catch(Throwable e) {
				log.debug("jmxInvoke", e);
				Class thrownClass = e.getClass();
				Class exClass = exceptionClass;
				if (exClass == null) {
					try {
						exClass = Class.forName("java.lang.Exception");
					}
					catch(ClassNotFoundException ex) {
						throw new NoClassDefFoundError(ex.getMessage());
					}
					exceptionClass = exClass;
				}
				if (thrownClass != exClass) {
					Class thrownClass2 = e.getClass();
					Class iaeClass = illegalArgumentExceptionClass;
					if (iaeClass == null) {
						try {
							iaeClass = Class.forName("java.lang.IllegalArgumentException");
						}
						catch(ClassNotFoundException ex) {
							throw new NoClassDefFoundError(ex.getMessage());
						}
						illegalArgumentExceptionClass = iaeClass;
					}
					if (thrownClass2 != iaeClass) {
						log.error(e);
						return null;
					}
				}
				log.error(e.getMessage());
			}
			return null;
		}


		/**
		 * Stays null until initOrb has run, and its non-null value is the once-only guard.
		 */
		static Properties jndiProps;
	}

	/**
	 * Shuts down one server by invoking shutdown on its J2EEServer MBean.
	 */
	public static class StopServer extends JMXToolCommand {
		public void stopServer(String domain, String server) throws Exception {
			execute(new String[] {
						"-domain", domain,
						"-server", server});
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[] longopt = new LongOpt[] {
				new LongOpt("domain", 1, null, 'D'),
				new LongOpt("server", 1, null, 'S')
			};
			// Besides -domain and -server, this command also accepts the short forms -D and -S.
			Getopt getopt = new Getopt("StopServer", args, "D:S:", longopt);
			int option = 0;
			String domainname = null;
			String servername = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
				}
			}
			// Example: domain d1 and server s1 give "d1:j2eeType=J2EEServer,name=s1". An option
			// that was not given is concatenated as the text null.
			ObjectName name = new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername);
			// The result is discarded, and failures are only logged by jmxInvoke, so the caller
			// gets no signal that the stop failed.
			jmxInvoke(name, "shutdown", new Object[0], new String[0]);
		}

		public String getUsage() { return null; }
	}

	/**
	 * Asks a server for a planned failover to a comma-separated list of hosts.
	 */
	public static class FailoverServer extends JMXToolCommand {

		/**
		 * Example: d1, s1, "h1,h2" gives "-domain d1 -server s1 -failover h1,h2". A host list
		 * containing spaces would split into extra arguments when joined.
		 */
		public void failoverServer(String domainname, String servername, String failoverHosts) throws Exception {
			execute(
					"-domain "   +domainname+" "+
					"-server " + servername+" "+
					"-failover "+ failoverHosts);
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[] longopt = new LongOpt[] {
				new LongOpt("domain",   1, null, 'D'),
				new LongOpt("server",   1, null, 'S'),
				new LongOpt("failover", 1, null, 'f')
			};
			// Unlike StopServer, no short options are registered here.
			Getopt getopt = new Getopt("FailoverServer", args, "", longopt);
			int option = 0;
			String domainname = null;
			String servername = null;
			String[] failoverHosts = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
					case 'f':
						String value = getopt.getOptarg();
						// A missing option value gives an empty host array. If -failover is absent
						// altogether, failoverHosts stays null and null is sent.
						if(value == null)failoverHosts = new String[0];
						else {
							// Example: "h1,h2" gives {"h1","h2"}; String.split drops trailing
							// empty strings, so "h1,h2," gives the same.
							failoverHosts = value.split(",");
							if (failoverHosts == null) failoverHosts = new String[0];
						}
						break;
				}
			}

			ObjectName name = new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername);
			Object[] os         = new Object[] { failoverHosts };
			// The signature entry is the JVM name of String[], which the MBean server uses to
			// match performPlannedFailOver(String[]).
			String[] ss         = new String[] { stringArrayClass == null? (stringArrayClass = getStringArrayClassImpl()).getName(): stringArrayClass.getName() };
			jmxInvoke(
				name, "performPlannedFailOver", os, ss);
		}

		/**
		 * This field shadows the outer class's stringArrayClass, so FailoverServer fills and uses
		 * its own cache.
		 */
		static Class stringArrayClass;

		public String getUsage() { return null; }
	}

	/**
	 * Reads a system property from the server's kernel MBean.
	 */
	public static class GetServerProperty extends JMXToolCommand {
		public String getServerProperty(String key) throws Exception {
			return (String)jmxInvoke(
				"kernel", "getSystemProperty", new Object[] {key}, new String[] { "java.lang.String" }
			);
		}

		/**
		 * execute does nothing; the property is only reachable through getServerProperty.
		 */
		public void execute(String[] args) throws Exception
		{
		}

		public String getUsage() { return null; }
	}

	/**
	 * Reads the server version string from the kernel MBean.
	 */
	public static class GetServerVersion extends JMXToolCommand {
		public String getServerVersion() throws Exception {
			return (String)jmxInvoke(
				"kernel", "getVersion", new Object[0], new String[0]
			);
		}

		public void execute(String[] args) throws Exception
		{
		}

		public String getUsage() { return null; }
	}


	/**
	 * Shuts down the web dispatcher MBean addressed by the short agent name.
	 */
	public static class StopWebDispatcher extends JMXToolCommand {

		public void stopWebDispatcher() throws Exception {
			execute(new String[] {});
		}

		/**
		 * The arguments are ignored; shutdown takes no parameters.
		 */
		public void execute(String[] args) throws Exception {
			jmxInvoke(
				"webDispatcher", "shutdown", new Object[0], new String[0]
			);
		}

		public String getUsage() { return null; }
	}

	/**
	 * Removes a named system container through its owning server's MBean.
	 */
	public static class RemoveSystemContainer extends JMXToolCommand
	{
		public void removeSystemContainer(String domainname, String servername, String systemname) throws Exception {
			execute(
					"-domain "     + domainname + " "+
					"-server "     + servername + " "+
					"-system " + systemname);
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[]     longopt = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's')
			};
			Getopt        getopt  = new Getopt("RemoveSystemContainer", args, "", longopt);
			int           option  = 0;
			String        domainname  = null;
			String        servername  = null;
			String        systemname = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
					case 's' :
						systemname = getopt.getOptarg();
						break;
				}
			}

			// The operation runs on the server MBean with the container name as its single String
			// parameter, not on the container's own MBean.
			jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername),
			          "removeSystemContainer", new Object[] { systemname }, new String[] { "java.lang.String" });
		}

		public String getUsage()
		{
			return "--system <systemname> | -s <systemname>";
		}

	}

	/**
	 * Fetches a system dump as text from the kernel MBean.
	 */
	public static class ExtractCommand extends JMXToolCommand {
		public String extract(String systemname) throws Exception {
			if (systemname != null) {
				return execute0(new String[] { "-system", systemname });
			}
			return execute0(new String[] {});
		}

		/**
		 * Throws because execute returns void and the dump text must be returned; callers go
		 * through extract or execute0.
		 */
		public void execute(String[] args) throws Exception {
			throw new UnsupportedOperationException();
		}

		public String execute0(String[] args) throws Exception {
			LongOpt[] longopt
			        = new LongOpt[]
			                {
			                        new LongOpt("system", 1, null, 's'),
			                };
			Getopt        getopt
			                = new Getopt("Extract", args, "", longopt);

			int           option
			                = 0;
			String        systemname
			                = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 's' :
						systemname     = getopt.getOptarg();
						break;
				}
			}

			// With no -system option, systemname stays null and is sent as null.
			return (String)jmxInvoke(
				"kernel", "getSystemDump", new Object[] { systemname }, new String[] { "java.lang.String" }
			);
		}

		public String getUsage()
		{
			return "--system <systemname>";
		}

	}

	/**
	 * Creates a cluster on the domain MBean.
	 */
	public static class CreateCluster extends JMXToolCommand {
		public void createCluster(String domainName, String clusterName, String containerName,
		                          String descriptionText, int replicationLevel) throws Exception {
			// An empty description becomes a placeholder so a non-empty value still follows
			// -description. execute turns it back into an empty string. A null
			// description throws NullPointerException here.
			if(descriptionText.equals("")) descriptionText = "internalDefaultDescription";
			// The replication level is converted to text here and parsed back into an Integer in
			// execute.
			execute(new String[] {
			        "-domain", domainName,
			        "-cluster", clusterName,
			        "-system", containerName,
			        "-description", descriptionText,
			        "-replicationlevel", String.valueOf(replicationLevel)});
		}

		public void execute(String[] args) throws Exception {
			LongOpt[] longopt = new LongOpt []{
				new LongOpt("domain",    1, null, 'd'),
				new LongOpt("cluster",   1, null, 'c'),
				new LongOpt("system",    1, null, 's'),
				new LongOpt("description",    1, null, 't'),
				new LongOpt("replicationlevel", 1, null, 'l')
			};
			Getopt getopt        = new Getopt("CreateCluster", args, "", longopt);
			int option           = 0;
			String domainname    = null;
			String clustername   = null;
			String systemname    = null;
			String description   = null;
			Integer replicationLevel = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'c' :
						clustername    = getopt.getOptarg();
						break;
					case 'd':
						domainname     = getopt.getOptarg();
						break;
					case 's':
						systemname     = getopt.getOptarg();
						break;
					case 't' :
						description    = getopt.getOptarg();
						break;
					case 'l':
						// A non-numeric level throws NumberFormatException here, before jmxInvoke,
						// so it reaches the caller. If the option is absent, a null Integer is
						// sent.
						replicationLevel = new Integer(getopt.getOptarg());
						break;
				}
			}

			// Reverses the placeholder set by createCluster. -description is required: without it
			// description is null and this call throws NullPointerException.
			if(description.equals("internalDefaultDescription")) description = "";

			// The domain name fills both the ObjectName domain and its name key; for example, d1
			// gives "d1:j2eeType=J2EEDomain,name=d1". The parameter order is cluster, description,
			// system, level, which differs from the order in createCluster's signature.
			jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEDomain,name="+domainname),
			          "createCluster", new Object[] { clustername, description, systemname, replicationLevel },
			          new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Integer" });
		}

		public String getUsage() {
			return "";
		}
	}

	/**
	 * Removes a cluster by invoking destroy on its own Cluster MBean.
	 */
	public static class RemoveCluster extends JMXToolCommand {
		public void removeCluster(String domainName, String clusterName)throws Exception {
			execute("-domain "       +
			        domainName+  " " +
			        "-cluster "     +
			        clusterName);
		}

		public void execute(String[] args) throws Exception {
			LongOpt[] longopt = new LongOpt [] {
				new LongOpt("domain",    1, null, 'd'),
				new LongOpt("cluster",   1, null, 'c')
			};
			Getopt getopt        = new Getopt("RemoveCluster", args, "", longopt);
			int option           = 0;
			String domainname    = null;
			String clustername   = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'c' :
						clustername    = getopt.getOptarg();
						break;
					case 'd':
						domainname     = getopt.getOptarg();
						break;
				}
			}

			// Example: d1 and c1 give "d1:j2eeType=Cluster,name=c1".
			jmxInvoke(new ObjectName(domainname+":j2eeType=Cluster,name="+clustername),
			          "destroy", new Object[] { }, new String[] { });
		}

		public String getUsage() {
			return "";
		}
	}

	/**
	 * Lists the cluster names of a domain.
	 */
	public static class ListClusters extends JMXToolCommand {
		public String[] listClusters(String domainName) throws Exception {
			return getClusterNames(new String[] {"-domain", domainName});
		}

		/**
		 * Empty because listing must return a value; use getClusterNames.
		 */
		public void execute(String[] args) throws Exception {
		}

		public String[] getClusterNames(String[] args) throws Exception {
			LongOpt[] longopt = new LongOpt [] {
				new LongOpt("domain",    1, null, 'd')
			};
			Getopt getopt        = new Getopt("ListClusters", args, "", longopt);
			int option           = 0;
			String domainname    = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'd':
						domainname     = getopt.getOptarg();
						break;
				}
			}

			String[] clusterNames = null;
			// The MBean returns full object name strings. A null from a failed call becomes an
			// empty array so callers can loop without a null check.
			clusterNames = (String[]) jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEDomain,name="+domainname), "getClusters",
			                                    new Object[]{}, new String[]{});
			if(clusterNames == null)
        clusterNames = new String[]{};

			List decodedNames = new ArrayList();
			for (int i = 0; i < clusterNames.length; i++) {
				// Each entry is reduced to its name value. An entry without a name key adds null
				// to the list.
				decodedNames.add(decodeJSR77Name(clusterNames[i]));
			}
			return (String[]) decodedNames.toArray(new String[0]);
		}

		public String getUsage() {
			return "";
		}

	}

	/**
	 * Lists the server names of a domain in the same way ListClusters lists clusters.
	 */
	public static class ListServers extends JMXToolCommand {
		public String[] listServers(String domainName) throws Exception {
			return getServerNames(new String[] {"-domain", domainName});
		}

		public void execute(String[] args) throws Exception {
		}

		public String[] getServerNames(String[] args) throws Exception {
			LongOpt[] longopt = new LongOpt [] {
				new LongOpt("domain",    1, null, 'd')
			};
			Getopt getopt        = new Getopt("ListServers", args, "", longopt);
			int option           = 0;
			String domainname    = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'd':
						domainname     = getopt.getOptarg();
						break;
				}
			}

			String[] serverNames = null;
			// Failure yields null, which becomes an empty array below, so a domain with no servers
			// and a failed call look the same to callers.
			serverNames = (String[]) jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEDomain,name="+domainname), "getServers",
			                                   new Object[]{}, new String[]{});

			if (serverNames == null)
				serverNames = new String[] {};

			List decodedNames = new ArrayList();
			for (int i = 0; i < serverNames.length; i++) {
				decodedNames.add(decodeJSR77Name(serverNames[i]));
			}
			return (String[]) decodedNames.toArray(new String[0]);
		}

		public String getUsage() {
			return "";
		}

	}

	/**
	 * Lists system container names per server and answers whether a given container is on a
	 * server.
	 */
	public static class ListSystemContainers extends JMXToolCommand
	{
		public String[] listSystemContainers(String domainName, String serverName) throws Exception {
			return getSystemContainerNames(new String[] {"-domain", domainName, "-server", serverName});
		}

		/**
		 * Match is by exact, case-sensitive name against the decoded list, so an empty list,
		 * including one produced by a failed call, gives false.
		 */
		public boolean isSystemOnServer(String domainName, String serverName, String systemName) throws Exception {
			String[] systems = getSystemContainerNames(new String[] {"-domain", domainName, "-server", serverName});
			if (systems != null) {
				for (int i = 0; i < systems.length; i++) {
					if (systemName.equals(systems[i])) {
						return true;
					}
				}
				return false;
			}
			else { return false; }
		}

		public void execute(String[] args) throws Exception
		{
		}

		public String[] getSystemContainerNames(String[] args) throws Exception
		{
			LongOpt[]
			longopt = new LongOpt []
			{
				new LongOpt("domain",  1, null, 'd'),
				new LongOpt("server",  1, null, 's')
			};
			// Here the short code 's' stands for the server, while the start, stop and restart
			// commands use 'S' for the server and 's' for the system; only the long option names
			// line up.
			Getopt        getopt  = new Getopt("ListSystemConatiners", args, "", longopt);
			int           option  = 0;
			String        domainname  = null;
			String        servername  = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'd' :
						domainname     = getopt.getOptarg();
						break;
					case 's' :
						servername     = getopt.getOptarg();
						break;
				}
			}

			String[] systemContainerNames = null;

			// Queries the server MBean for its containers. The result is decoded like cluster
			// names, and null becomes an empty array.
			systemContainerNames = (String[]) jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername),
			                                            "getSystemContainers",
			                                            new Object[]{}, new String[] {} );
			if (systemContainerNames == null)
				systemContainerNames = new String[] {};

			List decodedNames = new ArrayList();
			for (int i = 0; i < systemContainerNames.length; i++) {
				decodedNames.add(decodeJSR77Name(systemContainerNames[i]));
			}
			return (String[]) decodedNames.toArray(new String[0]);
		}

		public String getUsage() {
			return "";
		}

	}

	/**
	 * Starts a system container, spreading the start across servers when the given server name is
	 * a cluster.
	 */
	public static class StartSystemContainer extends JMXToolCommand
	{
		public void startSystemContainer(String domainname, String servername,
		                                 String systemname) throws Exception {
			execute("-domain " + domainname + " "+
			        "-server " + servername + " "+
			        "-system " + systemname);
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[] longopt = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's')
			};
			Getopt        getopt  = new Getopt("StartSystemContainer", args, "", longopt);
			int           option  = 0;
			String        domainname  = null;
			String        servername  = null;
			String        systemname = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
					case 's' :
						systemname = getopt.getOptarg();
						break;
				}
			}
			// The server argument may name a cluster. For example, with clusters {c1}, servers
			// {s1,s2} and sys present only on s2, "-server c1" starts sys on s2 alone. This costs
			// one listServers call plus one container listing per server.
			boolean isServerACluster = false;
			String[] clusterNames = new ListClusters().listClusters(domainname);
			for(int i = 0; i < clusterNames.length; i++) {
				// servername is dereferenced here, so a missing -server throws
				// NullPointerException whenever the domain has at least one cluster.
				if(servername.equals(clusterNames[i])) {
					isServerACluster = true;
					break;
				}
			}

			if(isServerACluster) {
				String[] serversInDomain = new ListServers().listServers(domainname);
				if(serversInDomain != null) {
					for(int i = 0; i < serversInDomain.length; i++) {
						if (new ListSystemContainers().isSystemOnServer(domainname, serversInDomain[i],
						                                                systemname)) {
							start(domainname, serversInDomain[i], systemname);
						}
					}
				}
			}
			else {
				// A name that matches no cluster is used directly as the server.
				start(domainname, servername, systemname);
			}
		}

		/**
		 * Example: d1, s2, sys give "d1:j2eeType=J2EESystemContainer,J2EEServer=s2,name=sys".
		 */
		protected void start(String domainname, String servername, String systemname) throws Exception {
			jmxInvoke(new ObjectName
			                  (domainname+
			                   ":j2eeType=J2EESystemContainer,J2EEServer="+
			                   servername +
			                   ",name="      +
			                   systemname),
			          "start", new Object[] {}, new String[]{});
		}

		public String getUsage()
		{
			return "--system <systemname> | -s <systemname>";
		}

	}

	/**
	 * Restarts a system container using the same cluster fan-out as StartSystemContainer.
	 */
	public static class RestartSystemContainer extends JMXToolCommand
	{
		public void restartSystemContainer(String domainname, String servername, String systemname) throws Exception {
			execute("-domain " + domainname + " "+
			        "-server " + servername + " "+
			        "-system " + systemname);
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[]
			longopt
			                = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's')
			};
			Getopt        getopt
			                = new Getopt("RestartSystemContainer", args, "", longopt);
			int           option
			                = 0;
			String        domainname
			                = null;
			String        servername
			                = null;
			String        systemname
			                = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname
						        = getopt.getOptarg();
						break;
					case 'S':
						servername     = getopt.getOptarg();
						break;
					case 's' :
						systemname     = getopt.getOptarg();
						break;
				}
			}

			boolean isServerACluster = false;
			// Cluster detection compares the server argument with decoded cluster names, exactly
			// as in StartSystemContainer.
			String[] clusterNames = new ListClusters().listClusters(domainname);
			for(int i = 0; i < clusterNames.length; i++) {
				if(servername.equals(clusterNames[i])) {
					isServerACluster = true;
					break;
				}
			}

			if(isServerACluster) {
				String[] serversInDomain = new ListServers().listServers(domainname);
				if(serversInDomain != null) {
					for(int i = 0; i < serversInDomain.length; i++) {
						if (new ListSystemContainers().isSystemOnServer(domainname, serversInDomain[i],
						                                                systemname)) {
							restart(domainname, serversInDomain[i], systemname);
						}
					}
				}
			}
			else {
				restart(domainname, servername, systemname);
			}
		}

		/**
		 * Invokes restart on the container's own MBean, addressed by server and container name.
		 */
		protected void restart(String domainname, String servername, String systemname) throws Exception {
			jmxInvoke(new ObjectName
			                  (domainname+
			                   ":j2eeType=J2EESystemContainer,J2EEServer="+
			                   servername +
			                   ",name="      +
			                   systemname),
			          "restart", new Object[] {}, new String[]{});

		}

		public String getUsage()
		{
			return "--system <systemname> | -s <systemname>";
		}

	}

	/**
	 * Stops a system container using the same cluster fan-out as StartSystemContainer.
	 */
	public static class StopSystemContainer extends JMXToolCommand
	{
		public void stopSystemContainer(String domainname, String servername, String systemname) throws Exception {
			execute("-domain " + domainname + " "+
			        "-server " + servername + " "+
			        "-system " + systemname);
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[]
			longopt = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's')
			};
			Getopt        getopt  = new Getopt("StopSystemContainer", args, "s:", longopt);
			int           option  = 0;
			String        domainname  = null;
			String        servername  = null;
			String        systemname = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
					case 's' :
						systemname = getopt.getOptarg();
						break;
				}
			}

			boolean isServerACluster = false;
			// The same cluster check and per-server filter as start and restart; only servers that
			// list the container receive stop.
			String[] clusterNames = new ListClusters().listClusters(domainname);
			for(int i = 0; i < clusterNames.length; i++) {
				if(servername.equals(clusterNames[i])) {
					isServerACluster = true;
					break;
				}
			}

			if(isServerACluster) {
				String[] serversInDomain = new ListServers().listServers(domainname);
				if(serversInDomain != null) {
					for(int i = 0; i < serversInDomain.length; i++) {
						if (new ListSystemContainers().isSystemOnServer(domainname, serversInDomain[i],
						                                                systemname)) {
							stop(domainname, serversInDomain[i], systemname);
						}
					}
				}
			}
			else {
				stop(domainname, servername, systemname);
			}
		}

		/**
		 * Example: d1, s1, sys give "d1:j2eeType=J2EESystemContainer,J2EEServer=s1,name=sys".
		 */
		protected void stop(String domainname, String servername, String systemname) throws Exception {
			jmxInvoke(new ObjectName(domainname+":j2eeType=J2EESystemContainer,J2EEServer="+servername+",name="+systemname), "stop", new Object[] {}, new String[]{});
		}

		public String getUsage()
		{
			return "--system <systemname> | -s <systemname>";
		}

	}

	/**
	 * Creates a system container through its server's MBean.
	 */
	public static class CreateSystemContainer extends JMXToolCommand
	{
		public void createSystemContainer(String domainname, String servername,
		                                  String systemname) throws Exception {
			// A null system name is logged and nothing is sent. execute itself does not check, so
			// String[] callers can still send null.
			if (systemname != null){
				execute("-domain " + domainname + " "+
				        "-server " + servername + " "+
				        "-system " + systemname);
			}
			else {
				log.error("Error while creating the system container: No system-name was specified. Please specify a system-name and try again.");
			}
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[]
			longopt = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's')
			};
			Getopt        getopt  = new Getopt("CreateSystemContainer", args, "", longopt);
			int           option  = 0;
			String        domainname  = null;
			String        servername  = null;
			String        systemname = null;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname = getopt.getOptarg();
						break;
					case 'S':
						servername = getopt.getOptarg();
						break;
					case 's' :
						systemname = getopt.getOptarg();
						break;
				}
			}

			// Same target and signature as RemoveSystemContainer, differing only in the operation
			// name.
			jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername),
			          "createSystemContainer", new Object[] { systemname }, new String[] {"java.lang.String" });
		}

		public String getUsage()
		{
			return "--system <systemname> | -s <systemname>";
		}

	}

	/**
	 * Asks a server's MBean whether it is alive.
	 */
	public static class PingServer extends JMXToolCommand {
		public boolean pingServer(String domainname, String servername) throws Exception {
			return ping(new String[] {"-domain", domainname, "-server", servername});
		}

		public void execute(String[] args) throws Exception {
		}

		public boolean ping(String[] args) throws Exception {
			LongOpt[]
			longopt
			                = new LongOpt [] {
				new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S')
			};

			Getopt        getopt
			                = new Getopt("PingServer", args, "", longopt);
			int           option
			                = 0;
			String        domainname
			                = null;
			String        servername
			                = null;

			boolean       alive
			                = false;
			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname
						        = getopt.getOptarg();
						break;
					case 'S':
						servername     = getopt.getOptarg();
						break;
				}
			}
			// jmxInvoke already turns remote failures into null. This catch covers errors outside
			// it, such as a malformed ObjectName or a non-Boolean reply causing
			// ClassCastException, both of which end as false.
			try {

				Boolean returnValue
				        = (Boolean) jmxInvoke(new ObjectName(domainname+":j2eeType=J2EEServer,name="+servername), "ping", new Object[] { }, new String[]{});

				if(returnValue != null) {
					alive = returnValue.booleanValue();
				} else {
					// A null reply, including any failed invocation, is reported on standard
					// output and leaves alive false.
					System.out.println("return value was null");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return alive;
		}
		public String getUsage()
		{
			return "";
		}

	}

	/**
	 * Uploads an application archive to the file-based application repository and optionally
	 * activates it and restarts its container.
	 */
	public static class DeployCommand extends JMXToolCommand {

		public void deploy(String domainName, String serverName, String systemName, String appName, String version, boolean activate, String serverArchive, String[] clientNames, String[] clientArchives, boolean restart)
		throws Exception {
			try {
				// The whole archive is read into memory before any remote call. A null path throws
				// NullPointerException from File, and a missing file is caught below.
				byte[] b    = loadArchive(new File (serverArchive));
				// The target pairs a server with a system container and is passed as the first
				// argument to every repository operation.
				DeploymentTarget dt = new DeploymentTargetImpl(serverName, systemName);
				ObjectName jsr77Name = new ObjectName(domainName+":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");

				// No version given, so let the repository generate one
				if ( version == null) {


					// Without a version, the repository assigns the next one for this target and
					// application. If that call fails, jmxInvoke returns null and the deploy goes
					// ahead with a null version.
					Object[] params = new Object[] { dt, appName };

					// The signature names the DeploymentTarget interface, not the implementation
					// class, so it must match the repository operation's declared parameter type.
					String[] argTypes = new String[] { deploymentTargetClass == null ? (deploymentTargetClass = getDeploymentTargetClass())
					                                   .getName() : deploymentTargetClass.getName(),
					                                   "java.lang.String" };

					version = (String) jmxInvoke(jsr77Name,
					                             "nextAutoVersion", params, argTypes);
				}

				// The parameter order target, name, version, archive bytes must match the argument
				// type array built below.
				Object[] params = new Object[] { dt, appName, version, b };

				String[] argTypes = new String[] { deploymentTargetClass == null ? (deploymentTargetClass = getDeploymentTargetClass())
				                                   .getName() : deploymentTargetClass.getName(),
				                                   "java.lang.String", "java.lang.String", byteArrayClass == null ?
				                                   (byteArrayClass = getByteArrayClassImpl()).getName() : byteArrayClass.getName() };

				jmxInvoke(
					jsr77Name, "deploy", params, argTypes);

				// Activation reuses the same target, name and version, including an automatically
				// assigned one.
				if (activate) {
					params = new Object[] { dt, appName, version };

					argTypes = new String[] { deploymentTargetClass == null ? (deploymentTargetClass = getDeploymentTargetClass())
					                          .getName() : deploymentTargetClass.getName(),
					                          "java.lang.String", "java.lang.String" };

					jmxInvoke(
						jsr77Name, "activate", params, argTypes);
				}
			} catch (FileNotFoundException e) {
				// A missing archive is only logged, and nothing is deployed, but the restart below
				// still runs.
				log.error("", e);
			}

			// The restart runs after any deploy outcome because jmxInvoke does not throw on remote
			// failure.
			if (restart) {
				restartSystemContainer(domainName, serverName, systemName);
			}
		}

		/**
		 * Per-class cache of the DeploymentTarget Class, filled by the first argument-type array
		 * that needs it.
		 */
		static Class deploymentTargetClass;

		/**
		 * Copies the file fully into a byte array. The finally block closes both streams on
		 * success and on failure.
		 */
		private byte[] loadArchive(File archiveFile) throws IOException {
			FileInputStream fis = null;
			ByteArrayOutputStream baos = null;
			try {
				fis = new FileInputStream(archiveFile);
				baos = new ByteArrayOutputStream();
				StreamUtil.copyStream(fis, baos);
				return baos.toByteArray();
			} finally {
				if (baos != null) baos.close();
				if (fis != null) fis.close();
			}
		}

		public void execute(String[] args) throws Exception
		{
			LongOpt[] longopt = new LongOpt[]
			                                {
					new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's'),
				new LongOpt("name",   1,  null, 'n'),
				new LongOpt("version",   1,  null, 'v'),
				new LongOpt("noactivation",   0,  null, 'a'),
				new LongOpt("file",   1,  null, 'f'),
				new LongOpt("restart",   0,  null, 'r')
			};
			Getopt getopt = new Getopt("Deploy", args, "", longopt);
			String        domainname  = null;
			String        servername  = null;
			String        systemname  = null;
			String        filename    = null;
			String        appname     = null;
			String        version     = null;
			// Activation is on by default; only --noactivation turns it off.
			boolean       activate    = true;
			boolean restart = false;
			int           option
			                = 0;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainname    = getopt.getOptarg();
						break;
					case 'S' :
						servername    = getopt.getOptarg();
						break;
					case 's' :
						systemname    = getopt.getOptarg();
						break;
					case 'n' :
						appname       = getopt.getOptarg();
						break;
					case 'v' :
						version       = getopt.getOptarg();
						break;
					case 'a' :
						activate      = false;
						break;
					case 'f' :
						filename      = getopt.getOptarg();
						break;
					case 'r' :
						restart = true;
				}
			}

			// Command-line deploys always pass empty client name and archive lists.
			deploy(domainname, servername, systemname, appname, version, activate, filename, new String[] { }, new String[] { }, restart);
		}

		/**
		 * Shows the long options that execute parses.
		 */
		public String getUsage()
		{
			return "--domain <domainname> --server <servername> --system <systemname>"+
			       " --name <appname> --version <version>"+
			       "--file <archivefile>" +
			       " [--restart]";
		}

	}

	/**
	 * Removes a deployed application version from the repository, optionally restarting its
	 * container afterwards.
	 */
	public static class UndeployCommand extends JMXToolCommand {

		public void undeploy(String domainName, String serverName, String systemname, String appname, String version,boolean restart)
		throws Exception {
			if (systemname == null){
				log.error("Error while undeploying the application: No system-name was specified. "
				          +"Please specify a system-name and try again.");
			}
			else if(appname == null){
				log.error("Error while undeploying the application: No application-name was specified. "
				          +"Please specify a application-name and try again.");
			}
			else {
				// The restart choice is sent as an extra -restart flag. A null version is
				// concatenated as the text null and arrives at the repository as that string.
				if(!restart)
				{
					execute("-domain "        + domainName + " "+
					        "-server "        + serverName + " "+
					        "-system "    + systemname+" "+
					        "-name "         + appname    + " "+
					        "-version "      + version);
				}
				else
				{
					execute("-domain "        + domainName + " "+
					        "-server "        + serverName + " "+
					        "-system "    + systemname+" "+
					        "-name "         + appname    + " "+
					        "-version "      + version + " "+
					        "-restart");
				}
			}
		}

		/**
		 * Separate from DeployCommand's cache of the same Class.
		 */
		static Class deploymentTargetClass;

		public void execute(String[] args) throws Exception
		{
			LongOpt[] longopt = new LongOpt[]
			                            {
					new LongOpt("domain",  1, null, 'D'),
				new LongOpt("server",  1, null, 'S'),
				new LongOpt("system",  1, null, 's'),
				new LongOpt("name",   1,  null, 'n'),
				new LongOpt("version",   1,  null, 'v'),
				new LongOpt("restart",   0,  null, 'r')
			};
			Getopt getopt = new Getopt("Deploy", args, "", longopt);
			String        domainName  = null;
			String        serverName  = null;
			String        systemname  = null;
			String        appname     = null;
			String        version     = null;
			boolean restart = false;
			int           option
			                = 0;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainName    = getopt.getOptarg();
						break;
					case 'S' :
						serverName    = getopt.getOptarg();
						break;
					case 's' :
						systemname    = getopt.getOptarg();
						break;
					case 'n' :
						appname       = getopt.getOptarg();
						break;
					case 'v' :
						version       = getopt.getOptarg();
						break;
					case 'r' :
						restart = true;
				}
			}

			// Same repository MBean as DeployCommand.
			ObjectName jsr77Name = new ObjectName(domainName+":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");

			// No automatic version is looked up here, so the version must be given.
			Object[] params = new Object[] { new DeploymentTargetImpl(serverName, systemname), appname, version };

			String[] argTypes = new String[] { deploymentTargetClass == null ? (deploymentTargetClass = getDeploymentTargetClass())
			                                   .getName() : deploymentTargetClass.getName(), "java.lang.String", "java.lang.String" };

			jmxInvoke(
				jsr77Name, "undeploy", params, argTypes);

			// The restart runs whether or not the undeploy succeeded, since jmxInvoke only logs
			// failures.
			if (restart) {
				restartSystemContainer(domainName, serverName, systemname);
			}

		}

		public String getUsage()
		{
			return "--domain <domain-name> --server <server-name> --system <systemname> "+
			       "--name <appname> --version <version>"+
			       "[--restart]";
		}

	}

	/**
	 * Creates and removes JMS destinations and connection factories through a server's JMS
	 * resource MBean, and parses a command line for the same operations.
	 */
	public static class JMSCommand extends JMXToolCommand {

		public void createTopic(
			String domainName, String serverName, String topicName, String description, String jndiName)
		throws Exception
		{
			createDestination(domainName, serverName, topicName, description, jndiName, "Topic");
		}

		public void createQueue(
			String domainName, String serverName, String topicName, String description, String jndiName)
		throws Exception
		{
			createDestination(domainName, serverName, topicName, description, jndiName, "Queue");
		}

		/**
		 * kind is appended to the javax.jms package; for example, "Topic" gives "javax.jms.Topic",
		 * which is sent as the destination type.
		 */
		public void createDestination(
			String domainName, String serverName, String destinationName, String description,
			String jndiName, String kind)
		throws Exception {

			// Example: d1 and s1 give "d1:j2eeType=JMSResource,name=JMS,J2EEServer=s1".
			ObjectName jmsResource      = new ObjectName(domainName+":j2eeType=JMSResource,"+
			                                             "name=JMS,"+
			                                             "J2EEServer="+serverName);
			jmxInvoke(
				jmsResource, "createDestination",
				new Object[] { destinationName, description, jndiName, "javax.jms."+kind },
				new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" });
		}

		/**
		 * Destinations are removed through their own JMSDestination MBean, so no kind is needed.
		 */
		public void removeDestination(String domainName, String serverName, String name) throws Exception {
			ObjectName jmsDestination
			                = new ObjectName(domainName+":j2eeType=JMSDestination,"+
			                                 "name="+name+","+
			                                 "J2EEServer="+serverName+","+
			                                 "JMSResource=JMS");
			jmxInvoke(jmsDestination, "remove", new Object[0], new String[0]);
		}

		public void createQueueConnectionFactory(
			String domainName, String serverName, String factoryName, String description,
			String jndiName, String userName, String password, String clientID)
		throws Exception
		{
			createConnectionFactory(domainName, serverName, factoryName, description, jndiName, "Queue", userName, password, clientID);
		}

		public void createTopicConnectionFactory(
			String domainName, String serverName, String factoryName, String description,
			String jndiName, String userName, String password, String clientID)
		throws Exception
		{
			createConnectionFactory(domainName, serverName, factoryName, description, jndiName, "Topic", userName, password, clientID);
		}

		/**
		 * The type string is built as "javax.jms." + kind + "ConnectionFactory"; for example,
		 * "Queue" gives "javax.jms.QueueConnectionFactory".
		 */
		public void createConnectionFactory(
			String domainName, String serverName, String factoryName, String description, String jndiName,
			String kind, String userName, String password, String clientID)
		throws Exception {

			ObjectName jmsResource      = new ObjectName(domainName+":j2eeType=JMSResource,"+
			                                             "name=JMS,"+
			                                             "J2EEServer="+serverName);
			jmxInvoke(
				jmsResource, "createConnectionFactory",
				new Object[] { factoryName, description, jndiName, "javax.jms."+kind+"ConnectionFactory",
				userName, password, clientID },
				new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
				"java.lang.String", "java.lang.String", "java.lang.String"});


		}

		/**
		 * Factories are removed through their own JMSConnectionFactory MBean, so no kind is
		 * needed.
		 */
		public void removeConnectionFactory(String domainName, String serverName, String name) throws Exception {
			ObjectName jmsDestination
			                = new ObjectName(domainName+":j2eeType=JMSConnectionFactory,"+
			                                 "name="+name+","+
			                                 "J2EEServer="+serverName+","+
			                                 "JMSResource=JMS");
			jmxInvoke(jmsDestination, "remove", new Object[0], new String[0]);
		}

		public String getUsage() {
			return
				"eas jms --domain <domain> --server <server> <command> <transport> [--factory <factory options> | --name <object name> ]  --jndi-name <jndi-name> \n"+
				"commands:\n"+
				"\t--create              \n"+
				"\t--remove              \n"+
				"transport:\n"+
				"\t--topic               \n"+
				"\t--queue               \n"+
				"factopy options:\n"+
				"\t--user-name <default user> \n"+
				"\t--password  <default password> \n"+
				"\t--client-id <client id> \n"+
				"other:\n"+
				"\t--help                \tPrint this\n"+
				"\n"+
				"For example, to create a topic use:\n"+
				"\t eas jms --create --topic --name=StockQuotes --jndi-name=jms/StockQuotes \n"+
				"\n"+
				"For example, to remove a queue factory:\n"+
				"\t eas jms --remove --queue --factory --jndi-name=ServiceMessageFactory \n"+
				"\n"+
				"create operations optionally take defines...";
		}

		/**
		 * Repeating an operation, kind, description, name or JNDI name prints usage and exits the
		 * JVM with status 1. --help exits with status 0.
		 */
		public void execute(String[] args) throws Exception {

			LongOpt[] longopt = new LongOpt[] {
				new LongOpt("domain",      1, null, 'D'),
				new LongOpt("server",      1, null, 'S'),
				new LongOpt("create",      0,      null, 'c'),
				new LongOpt("description", 1,        null, 'd'),
				new LongOpt("remove",      0,        null, 'r'),
				new LongOpt("topic",       0,        null, 't'),
				new LongOpt("queue",       0,        null, 'q'),
				new LongOpt("factory",     0,     null, 'f'),
				new LongOpt("name",        1, null, 'n'),
				new LongOpt("jndi-name",    1, null, 'N'),
				new LongOpt("help",        0,      null, 'h'),
				new LongOpt("user-name",   1, null, 'U'),
				new LongOpt("password",   1,  null, 'P'),
				new LongOpt("client-id",  1,  null, 'C')
			};

			// Domain and server default to the obnefen.domain.name and obnefen.server.name system
			// properties, and --domain and --server override them.
			String domainName         = System.getProperty("obnefen.domain.name");
			String serverName           = System.getProperty("obnefen.server.name");
			String operation = null;
			String kind = null;
			boolean factory = false;
			String name         = null;
			String jndiName = null;
			String description  = null;
			String userName     = null;
			String password     = null;
			String clientID     = null;

			// Each letter in the short-option string matches a long option's code, and a colon
			// follows those that take a value.
			Getopt getopt
			                = new Getopt(
					"jms", args, "D:S:cd:rtqfn:N:hU:P:C:",
					longopt);
			int    option
			                = 0;

			while ((option = getopt.getopt()) != -1)
			{
				switch (option)
				{
					case 'D' :
						domainName = getopt.getOptarg();
						break;

					case 'S':
						serverName = getopt.getOptarg();
						break;

					case 'c' :
						if (operation != null) {
							System.out.println(
								"operation --"+
								operation+
								" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						operation = "create";
						break;
					case 'd':
						if (description != null) {
							System.out.println("description --"+description+" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						description = getopt.getOptarg();
						break;
					case 'r' :
						if (operation != null) {
							System.out.println(
								"operation --"+
								operation+
								" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						operation
						= "remove";
						break;
					case 't' :
						if (kind != null) {
							System.out.println("kind --"+kind.toLowerCase()+" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						kind = "Topic";
						break;
					case 'q' :
						if (kind != null) {
							System.out.println("kind --"+kind.toLowerCase()+" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						kind = "Queue";
						break;
					case 'f':
						factory = true;
						break;
					case 'n':
						if (name != null) {
							System.out.println("name "+name+" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						name        = getopt.getOptarg();
						break;
					case 'N':
						if (jndiName != null) {
							System.out.println("jndi-name "+jndiName+" already specified");
							System.out.println(getUsage());
							System.exit(1);
						}
						jndiName        = getopt.getOptarg();
						break;
					case 'h' :
						System.out.println(getUsage());
						System.exit(0);
						break;
					case 'U' :
						userName        = getopt.getOptarg();
						break;
					case 'P' :
						password        = getopt.getOptarg();
						break;
					case 'C' :
						clientID        = getopt.getOptarg();
						break;
				}
			}

			//check command line
			if (args.length != getopt.getOptind()) {
				System.out.println("Too many arguments");
				System.out.println(getUsage());
				return;
			}
			if (operation == null) {
				System.out.println("no operation specified");
				System.out.println(getUsage());
				System.exit(1);
			}
			// Remove needs no kind because the remove ObjectNames do not include it.
			if (kind == null && !"remove".equals(operation)) {
				System.out.println("no kind specified");
				System.out.println(getUsage());
				System.exit(1);
			}

			// The name defaults to the JNDI name; for example, --jndi-name=jms/Q with no --name
			// gives the name jms/Q.
			if (name == null) {
				name = jndiName;
			}
			if (name == null) {
				System.out.println("no name specified");
				System.out.println(getUsage());
				System.exit(1);
			}

			// Create and remove each choose between factory and destination by the --factory flag.
			if (operation.equals("create")) {
				if (factory) {
					createConnectionFactory(domainName, serverName, name, description, jndiName, kind,
					                        userName, password, clientID);
				} else {
					createDestination(domainName, serverName, name, description, jndiName, kind);
				}
			} else if (operation.equals("remove")){
				if (factory){
					removeConnectionFactory(domainName, serverName, name);
				} else {
					removeDestination(domainName, serverName, name);
				}
			} else {
				System.out.println(getUsage());
				System.exit(1);
			}

		}

	}


	/**
	 * Lazily cached byte[] Class used in DeployCommand's argument types.
	 */
	static Class byteArrayClass;

	/**
	 * Loads the byte[] class by its JVM name. A ClassNotFoundException is rethrown as
	 * NoClassDefFoundError, so callers need no checked handling.
	 */
	static Class getByteArrayClassImpl() {
		try {
			return Class.forName("[B");
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Loads the String[] class by its JVM name, with the same error conversion.
	 */
	static Class getStringArrayClassImpl() {
		try {
			return Class.forName("[Ljava.lang.String;");
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Loads the DeploymentTarget interface by name so its getName can be used in MBean signatures.
	 */
	static Class getDeploymentTargetClass() {
		try {
			return Class.forName("com.obnefen.eas.api.applicationrepository.DeploymentTarget");
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The first argument names a public static wrapper taking one String[], and the remaining
	 * arguments become that array. Example: "stopServer -domain d1 -server s1" invokes stopServer
	 * with {"-domain","d1","-server","s1"}. Return values such as listServers' array are
	 * discarded. Errors, including an empty argument list or an unknown name, are printed as stack
	 * traces.
	 */
	public static void main(final String[] args) {
		// These properties are set before any class lookup or ORB and naming use, so later
		// initialization reads them.
		System.setProperty("SVCnameroot",System.getProperty("user.name"));
		System.setProperty("java.naming.factory.initial","com.sun.jndi.cosnaming.CNCtxFactory");
		System.setProperty("org.omg.CORBA.ORBClass", "com.inprise.vbroker.orb.ORB");
		System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.inprise.vbroker.orb.ORBSingleton");
		System.setProperty("javax.rmi.CORBA.UtilClass", "com.inprise.vbroker.rmi.CORBA.UtilImpl");
		System.setProperty("vbroker.agent.port", "14000");
		System.setProperty("vbroker.agent.addr", "localhost");
		try {
			// The class is looked up once and cached in commandsClass.
			Class commandsClassLocal = commandsClass;
			if (commandsClassLocal == null) {
				try {
					commandsClassLocal =
						Class
						.forName(
							"com.obnefen.eas.jmxtools.JMXCommands");
				}
				catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				commandsClass = commandsClassLocal;
			}

			String commandName = args[0];
			Class[] paramTypes = new Class[] { stringArrayClass==null?(stringArrayClass = getStringArrayClassImpl()):stringArrayClass };
			Method    method    = commandsClassLocal
			                      .getMethod(commandName, paramTypes);
			// Drops the command name, leaving only the options for the wrapper.
			String[]  cmdargs   = new String[args.length-1];
			System.arraycopy(args, 1, cmdargs, 0, cmdargs.length);
			// A null target works because the wrappers are static. Exceptions they throw arrive
			// wrapped by reflection and are printed by the catch below.
			method.invoke(null, new Object[] { cmdargs });
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
