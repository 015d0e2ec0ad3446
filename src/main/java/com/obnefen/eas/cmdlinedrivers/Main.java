package com.obnefen.eas.cmdlinedrivers;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.toolcommands.StatAppender;
import com.obnefen.eas.util.ToolCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.util.PropertyUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Command-line entry point. The first argument names a command group, which is looked up in
 * commandGroupMap, and the remaining arguments go to that group's tool.
 */
public class Main {
	/**
	 * Log4j logger.
	 */
	private static Category log = Category.getInstance("com.obnefen.eas.cmdlinedrivers.Main");

	/**
	 * The key is the group name typed as the first argument, and the value is the tool class name
	 * passed to getToolGroupCommand. Every key can be run, but only tools reporting
	 * isPublicCommand are listed in the usage text. The constants used here are declared near the
	 * end of the class, which works because they are compile-time constants.
	 */
	protected static Map commandGroupMap = new HashMap();
	static {
		// Maps each command group name to the class name of its tool.
		commandGroupMap.put( Main.ARCHIVE_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ArchiveTool" );
		commandGroupMap.put( Main.AUTH_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.auth.AuthTool" );
		commandGroupMap.put( Main.CLIENT_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.client.ClientTool" );
		commandGroupMap.put( Main.CLUSTER_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.cluster.ClusterTool" );
		commandGroupMap.put( Main.DOMAIN_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.domain.DomainTool" );
		commandGroupMap.put( Main.MANAGEMENT_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.management.ManagementTool" );
		commandGroupMap.put( Main.NAMING_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.naming.NamingTool" );
		commandGroupMap.put( Main.REALM_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.realm.RealmTool" );
		commandGroupMap.put( Main.SERVER_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.server.ServerTool" );
		commandGroupMap.put( Main.SYSTEM_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.system.SystemTool" );
		commandGroupMap.put( Main.COMPILE_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.compile.CompileTool" );
		commandGroupMap.put( Main.UNFUSCATE_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.unfuscate.UnfuscateTool" );
		commandGroupMap.put( Main.JMS_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.jms.JMSTool" );
		commandGroupMap.put( Main.JDBC_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.jdbc.JDBCTool" );
		commandGroupMap.put( Main.MAIL_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.mail.MailTool" );
		commandGroupMap.put( Main.WEBSERVICES_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesTool" );
		commandGroupMap.put( Main.HTTP_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.http.HTTPTool" );
		commandGroupMap.put( Main.KERNLET_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.kernlet.KernletTool" );
		commandGroupMap.put( Main.THREADPOOL_GROUP_CMD, "com.obnefen.eas.cmdlinedrivers.threadpool.ThreadPoolTool" );
	}

	/**
	 * A convenience method for executing the Command from another 
	 * Java application running inside the same JVM as the Server.
	 * @param args The input arguments.
	 * @param mBeanServer a reference to the MBeanServer running inside the 
	 *					  Application Server.
	 * @param stdOut The Print Writer your application want the output to be 
	 *				 put on.
	 * @param stdErr The Print Writer for error output.
	 * @return 0 if no errors were logged, 1 otherwise.
	 */
	public static int execute(String[] args, MBeanServer mBeanServer,
			PrintWriter stdOut, PrintWriter stdErr) {
		ToolCommand groupCmd;

		// Unlike doMain, a missing group name counts as a failure here and returns 1.
		if (args == null || args.length < 1) {
			stdOut.print(getUsage());
			return 1;
		}

		String groupCmdName = args[0];

		// The client group is refused when running inside the server's JVM, and the refusal is
		// reported on System.err rather than stdErr.
		if (groupCmdName.equals(CLIENT_GROUP_CMD)) {
			System.err.println("Unexpected command: " + args[0]);
			
			return 1;
		}

		// Lookup the tool
		try {
			// Unknown group names raise IllegalArgumentException.
			groupCmd = AbstractToolGroupCommand.getToolGroupCommand(
					commandGroupMap, groupCmdName);
		} catch (IllegalArgumentException ex) {
			System.err.println(ex.getMessage());
			stdOut.print(getUsage());
			return 1;
		}

		groupCmd.setStdOut(stdOut);
		groupCmd.setStdErr(stdErr);

		// At least one argument is guaranteed above, so newArgs is empty when only the group name
		// was given.
		String[] newArgs = new String[args.length - 1];
		System.arraycopy(args, 1, newArgs, 0, args.length - 1);

		// The appender counts only events from this thread's name, so concurrent calls in the same
		// JVM do not see each other's errors or warnings.
		ThreadLocalLogAppender logAppender = new ThreadLocalLogAppender(
				Thread.currentThread().getName(), stdOut, stdErr);

		// Register ThreadLocalLogAppender and execute the group command
		Category comObnefenCat = Category.getInstance("com.obnefen");
		try {
			// Attached to the "com.obnefen" category so that events from its child loggers reach
			// it through additivity.
			comObnefenCat.addAppender(logAppender);

			groupCmd.execute(newArgs, mBeanServer);
		} catch (Exception ex) {
			// This goes through a "com.obnefen" child logger, so an exception thrown by the tool
			// is itself counted as an error and makes the result 1.
			log.error(ex.getMessage());
		} finally {
			// Removed in finally so the appender stops counting once the command returns or
			// throws.
			comObnefenCat.removeAppender(logAppender);
		}

		int errors = logAppender.getLogCount(Level.ERROR);
		int warnings = logAppender.getLogCount(Level.WARN);
		stdOut.print(errors + (errors == 1 ? " error, " : " errors, ")
				+ warnings + (warnings == 1 ? " warning " : " warnings "));
		// Returns only 0 or 1, whereas doMain returns the raw error count.
		return errors > 0 ? 1 : 0;
	}

	/**
	 * Initialises the command line driver.
	 */
	public static void main(String[] args) {
		// Call doMain
		int result = doMain(args);

		// Exit explicitly, except for the client command, so that lingering
		// threads do not keep the JVM alive.
		if (args.length == 0) {
			// doMain returns the error count, so any positive number maps to exit status 1.
			if (result > 0) {
				System.exit(1);
			} else {
				System.exit(0);
			}
		} else {
			if (!CLIENT_GROUP_CMD.equals(args[0])) {
				if (result > 0) {
					System.exit(1);
				} else {
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Runs a command as a standalone process. Returns 0 after printing usage when there are no
	 * arguments, 1 for an unknown group, and otherwise the number of errors logged under
	 * "com.obnefen".
	 */
	public static int doMain(String[] args) {
		// Make sure that the Obnefen Preferences use the file based
		// implementation.
		System.setProperty("obnefen.prefs.factory",
				"com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory");
		ToolCommand groupCmd;

		// May end the JVM with status 1 if no installation directory is found.
		loadSystemProperties();

		if (args == null || args.length < 1) {
			showUsage();
			return 0;
		}

		String groupCmdName = args[0];

		// Lookup the tool
		try {
			groupCmd = AbstractToolGroupCommand.getToolGroupCommand(
					commandGroupMap, groupCmdName);
		} catch (IllegalArgumentException ex) {
			System.err.println(ex.getMessage());
			showUsage();
			return 1;
		}

		// Auto-flushing writers, so tool output appears as it is printed.
		PrintWriter stdOut = new PrintWriter(System.out, true);
		PrintWriter stdErr = new PrintWriter(System.err, true);
		groupCmd.setStdOut(stdOut);
		groupCmd.setStdErr(stdErr);

		String[] newArgs = new String[args.length - 1];
		System.arraycopy(args, 1, newArgs, 0, args.length - 1);

		// get the optional log file for use by the tool command
		String logFile = groupCmd.getLogFile(newArgs);

		// Also assigns the static log used when the command throws, so it must run before
		// execution.
		configureAndInitLog4j(logFile);
		groupCmd.initLog4j();

		// Register the StatAppender and execute the group command
		StatAppender logStat = new StatAppender();
		Category comObnefenCat = Category.getInstance("com.obnefen");
		// Attached before execution so every error and warning logged under "com.obnefen" during
		// the run is counted.
		comObnefenCat.addAppender(logStat);

		try {
			groupCmd.execute(newArgs, null);
		} catch (Exception ex) {
			// This goes to a "com.obnefen" child logger, so the exception is counted by logStat
			// and yields a nonzero result.
			log.error(ex.getMessage());
		}
		int errors = logStat.getLogCount(Priority.ERROR);
		int warnings = logStat.getLogCount(Priority.WARN);
		stdOut.println(errors + (errors == 1 ? " error, " : " errors, ")
				+ warnings + (warnings == 1 ? " warning " : " warnings "));

		stdOut.flush();
		stdErr.flush();

		// Not capped: three logged errors return 3.
		return errors;
	}

	/**
	 * Sets obnefen.install.dir, then merges config/default.properties and, if present,
	 * config/version.properties into the system properties. Without default.properties, only the
	 * install directory is set.
	 */
	protected static void loadSystemProperties() {
		String installDir = getInstallDir();
		System.setProperty("obnefen.install.dir", installDir);
		// The version properties file
		File versionFile = new File(new File(new File(installDir), "config"),
				"version.properties");

		// The default properties file
		File propertyFile = new File(new File(new File(installDir), "config"),
				"default.properties");

		if (!propertyFile.exists()) {
			System.err
					.println((propertyFile.getPath() + " not found"));
			return;
		}

		// Merge the default properties, then the version properties, into the
		// system properties
		Properties system = System.getProperties();
		Properties props = PropertyUtil.load(propertyFile, system);
		// putAll overwrites existing system properties that share a name with a file entry.
		system.putAll(props);

		// Loaded after the defaults, so its entries win on shared keys.
		if (versionFile.exists()) {
			props = PropertyUtil.load(versionFile, system);
			system.putAll(props);
		}
	}

	/**
	 * Uses the obnefen.install.dir property if set. Otherwise it uses the first directory on
	 * java.library.path that contains a file named eas.cmd. Never returns null; it exits with
	 * status 1 instead.
	 */
	protected static String getInstallDir() {
		String dir = System.getProperty("obnefen.install.dir");
		if (dir != null)
			return dir;

		// Look for the directory containing eas.cmd on the library path
		StringTokenizer st = new StringTokenizer(System
				.getProperty("java.library.path"), File.pathSeparator);

		while (st.hasMoreTokens()) {
			File file1 = new File(st.nextToken());
			if (file1.exists() && file1.isDirectory()) {
				File file2 = new File(file1, "eas.cmd");
				if (file2.exists() && file2.isFile())
					return file1.getPath();
			}
		}
		System.out.println("Cannot find Obnefen installation.");
		System.exit(1);
		// Not reached, since System.exit does not return; the throw lets the method end without a
		// return value.
		throw new ThreadDeath();
	}

	// Print some usage information
	public static void showUsage() {
		System.out.println(getUsage());
	}

	/**
	 * Built on each call by instantiating every registered tool.
	 */
	public static String getUsage() {
		return mainTool.getSynopsis();
	}

	// Main Command Line Driver Tool.
	static AbstractToolCommand mainTool = new AbstractToolGroupCommand() {

		public String getDescription() {
			return "Run a command";
		}

		protected ManagementCommand getManagementCommand() {
			return null;
		}

		// Command names are sorted alphabetically before listing.
		public String getSynopsis() {
			StringBuffer synopsis = new StringBuffer();
			synopsis.append("<command> <subcommand> [options] <arguments>");
			synopsis.append("\nwhere command is one of:\n");

			String[] COMMANDS = (String[]) commandGroupMap.keySet().toArray(
					new String[0]);
			Arrays.sort(COMMANDS);

			for (int i = 0; i < COMMANDS.length; i++) {
				// Each tool is created just to ask whether it is public, so hidden groups can
				// still be run by name.
				ToolCommand tool = AbstractToolGroupCommand
						.getToolGroupCommand(commandGroupMap, COMMANDS[i]);
				if (tool.isPublicCommand()) {
					synopsis.append(new StringBuffer("   ").append(COMMANDS[i])
							.append("\n").toString());
				}
			}

			synopsis
					.append("\nSee \"obnefen <command> -help\" for command specific help\n");

			return synopsis.toString();
		}
	};

	/**
	 * Initializes Log4j logging to file.
	 * 
	 * @param logFile the log4j configuration file, or null to use the default one
	 */
	private static void configureAndInitLog4j(String logFile) {
		// if a log file is given on the command line
		if (logFile != null) {
			// Search order is the file named on the command line, then log4j-tools.xml in the
			// server config directory, then the one in the install config directory. The chosen
			// file is checked for changes every 30000 ms (30 s).
			DOMConfigurator.configureAndWatch(logFile, 30000);
		} else {
			// check for log4j-tools.xml in the server's config directory; there is a server
			// directory only when a domain is set
			File log4jfile = System.getProperty("obnefen.domain.dir") == null ? null : new File(new StringBuffer(String
					.valueOf(getServerDir())).append(File.separator).append(
					"config").append(File.separator).append("log4j-tools.xml")
					.toString());
			if (log4jfile != null && log4jfile.exists()) {
				DOMConfigurator.configureAndWatch(log4jfile.getPath(), 30000);
			} else {
				// check for log4j-tools.xml in the install config directory (default)
				log4jfile = new File(new StringBuffer(String
						.valueOf(getInstallDir())).append(File.separator)
						.append("config").append(File.separator).append(
								"log4j-tools.xml").toString());
				if (log4jfile.exists()) {
					DOMConfigurator.configureAndWatch(log4jfile.getPath(),
							30000);
				} else {
					// If none is found, Log4j stays unconfigured and only the install-directory
					// path is reported.
					System.out.println(new StringBuffer().append(log4jfile)
							.append(" not found").toString());
				}
			}
		}
		// The logger is assigned whichever branch ran, including when no configuration was found.
		Class class1 = cachedClass;
		if (class1 == null)
			try {
				cachedClass = class1 = Class
						.forName("com.obnefen.eas.cmdlinedrivers.Main");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		log = Category.getInstance(class1.getName());
	}

	/**
	 * Exits with status 1 rather than returning null.
	 */
	static String getServerDir() {
		String dir = Util.getServerDir().getAbsolutePath();
		if (dir != null)
			return dir;
		System.out.println("Cannot find Obnefen server image.");
		System.exit(1);
		throw new ThreadDeath();
	}

	protected static final String ARCHIVE_GROUP_CMD = "archive";

	protected static final String AUTH_GROUP_CMD = "auth";

	/**
	 * Refused by execute, and main leaves the JVM running after it.
	 */
	protected static final String CLIENT_GROUP_CMD = "client";

	protected static final String CLUSTER_GROUP_CMD = "cluster";

	protected static final String DOMAIN_GROUP_CMD = "domain";

	protected static final String MANAGEMENT_GROUP_CMD = "management";

	protected static final String NAMING_GROUP_CMD = "naming";

	protected static final String REALM_GROUP_CMD = "realm";

	protected static final String SERVER_GROUP_CMD = "server";

	protected static final String SYSTEM_GROUP_CMD = "system";

	protected static final String COMPILE_GROUP_CMD = "compile";

	protected static final String UNFUSCATE_GROUP_CMD = "unfuscate";

	protected static final String JMS_GROUP_CMD = "jms";
	
	protected static final String JDBC_GROUP_CMD = "jdbc";
		
	protected static final String MAIL_GROUP_CMD = "mail";

	protected static final String HTTP_GROUP_CMD = "http";
	
	/**
	 * The command typed on the command line is "ws".
	 */
	protected static final String WEBSERVICES_GROUP_CMD = "ws";
	
	protected static final String KERNLET_GROUP_CMD = "kernlet";
	
	protected static final String THREADPOOL_GROUP_CMD = "threadpool";	

	static Class cachedClass;

}
