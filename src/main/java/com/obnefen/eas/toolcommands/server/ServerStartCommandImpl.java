/*
 * Boots a server inside the current JVM from its preferences. execute() logs a banner, checks the
 * domain version and merges config/<server>/server.properties into the system properties. It then
 * logs host, node and mode details, points the preferences root at systemPrefs and sets
 * obnefen.domain.type. Finally it loads a Kernel from the server's preferences node and calls
 * init() then start(). After a successful start, the calling thread blocks in wait() on this
 * object. The debug, devel, node and host setters write system properties as soon as they are
 * called, before execute() runs.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerStartCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.StdPrintStream;
import com.obnefen.eas.util.DomainUtil;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.VersionUtil;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.kernlet.Kernel;
import com.obnefen.kernlet.PreferencesBasedKernelLoader;
import com.obnefen.util.PropertyUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class ServerStartCommandImpl
		extends AbstractManagementCommand
		implements ServerStartCommand
{
	/**
	 * devel and debug are copied into system properties by their setters. redir and safeMode take
	 * effect only inside execute().
	 */
	protected boolean devel = false;
	protected boolean debug = false;
	protected boolean redir = false;
	protected boolean safeMode = false;
	protected String node;

	protected Kernel kernel;

	@Override
	public void execute() throws Exception {

		commandLog.info("+-------------------------------------------");
		commandLog.info("| Obnefen T4 " + Util.getVersion());
		commandLog.info("| Copyright (c) " + Util.getCopyrightFrom() + "-" + Util.getCopyrightTo() + " by Obnefen Technologies");

		commandLog.info("+-------------------------------------------");

		// If the domain is not valid for this version, the whole JVM exits with status -1 instead
		// of throwing.
		if (!VersionUtil.isDomainValid(Util.getVersion(), commandLog)) {
			System.exit(-1);
		}

		commandLog.info("Domain name    : " + getDomainName());
		commandLog.info("Server name    : " + getServerName());

		// Runs before dumpProperties(), so the debug dump includes the values merged from
		// server.properties.
		loadServerProperties();
		dumpProperties();

		InetAddress hostAdr = InetAddress.getByName(getHost());
		commandLog.info("Host name      : " + getHost() + " (" + hostAdr.getHostAddress() + ")");
		commandLog.info("+-------------------------------------------");

		// Becomes true whenever a line is logged after the host separator, so the closing
		// separator is printed only in that case.
		boolean additionalInfo = false;
		if (hostAdr.isLoopbackAddress()) {
			commandLog.warn("\n  Could not resolve external IP address. Using localhost." +
					"\n  Your system will not be accessible from other computers. " +
					"\n  Please check your DNS settings or specify the -host option.");
			additionalInfo = true;
		}

		if (getNode() != null) {

			// The node is logged only when it differs, ignoring case, from the local host name.
			if (!getNode().equalsIgnoreCase(Util.getLocalHost())) {
				commandLog.info("Node name      : " + getNode());
				additionalInfo = true;
			}
		}

		if (isDevel()) {
			commandLog.info("Starting server in development mode");
			additionalInfo = true;
		}

		if (isDebug()) {
			commandLog.info("Starting server in debug mode");
			additionalInfo = true;
		}

		if (isRedir()) {
			commandLog.info("Standard streams are redirected to user.log");
			StdPrintStream.installStandardStreams();
			additionalInfo = true;
		}

		// Only switches safe mode on. A false flag leaves Util's current setting unchanged.
		if (isSafeMode()) {
			Util.setSafeMode(true);
		}

		if (additionalInfo) {
			commandLog.info("+-------------------------------------------");
		}

		commandLog.info("Booting domain image " + System.getProperty("obnefen.domain.dir") +
				" (version: " + VersionUtil.getDomainVersion() + ")");
		commandLog.info("Logs can be found in " + System.getProperty("obnefen.domain.dir") +
				File.separator + "logs" + File.separator + getServerName());

		// indexOf > 0 means "rc" appears after the first character. For example, "4.0rc1" gives 3
		// and prints the notice, while a version starting with "rc" gives 0 and does not.
		if (com.obnefen.eas.util.Util.getVersion().indexOf("rc") > 0) {
			commandLog.info("***");
			commandLog.info("*");
			commandLog.info("* This is an internal release for test only");
			commandLog.info("*");
			commandLog.info("***");
		}

		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(Util.getPreferencesDir(), "systemPrefs"));
		// The domain's type ("domain create -type"), which DomainUtil.getDomainType() reads.
		System.setProperty("obnefen.domain.type", DomainUtil.getDomainType(getDomainName()));
		
		// e.g. domain "d1" and server "s1" give "com.obnefen.eas/domains/d1/servers/s1".
		String preferencesRoot = "com.obnefen.eas/domains/" + getDomainName()
			+ "/servers/" + getServerName();
		kernel = PreferencesBasedKernelLoader.load(preferencesRoot);

		try {
			// An init() failure is logged and execute() returns normally. start() is then never
			// called, and the caller sees no exception.
			kernel.init();
		} catch (Exception e) {
			commandLog.error("Failed to init kernlets", e);
			return;
		}

		try {
			// Handled like init(): the error is logged, not thrown, and the wait below is skipped.
			kernel.start();
		} catch (Exception e) {
			commandLog.error("Failed to start kernlets", e);
			return;
		}

		// Halt this thread forever while the server outputs logging.
		try {
			// wait() needs this object's monitor. Nothing in this class calls notify, so execute()
			// leaves the wait only on an interrupt (printed below) or a spurious wakeup.
			synchronized (this) {
				wait();
			}
		}
		catch (Exception ign) {
			ign.printStackTrace();
		}
	}

	/**
	 * Reads <domain dir>/config/<server>/server.properties. For example, domain dir /d and server
	 * s1 give /d/config/s1/server.properties, because File resolves the child, leading separator
	 * included, under the parent. A missing file only logs a warning.
	 */
	protected void loadServerProperties() {

		File domainDir = Util.getDomainDir();
		File propertyFile = new File(domainDir, File.separator + "config" + File.separator +
				Util.getServerName() + File.separator + "server.properties");

		if (!propertyFile.exists()) {
			commandLog.warn("Config file \"" + propertyFile.getAbsolutePath() + "\" not found.");
			return;
		}

		Properties system = System.getProperties();
		Properties props = PropertyUtil.load(propertyFile, system, true);

		// putAll writes every loaded key into the live system properties and overwrites existing
		// keys of the same name.
		system.putAll(props);
	}

	/**
	 * Builds the listing only when debug logging is on. Keys are sorted so the dump reads in a
	 * stable order.
	 */
	private void dumpProperties() {
		if (commandLog.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("-------------- PROPERTIES ---------------\n");
			Map props = System.getProperties();
			String[] keys = (String[]) props.keySet().toArray(new String[0]);
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				msg.append(keys[i]);
				msg.append(" = ");
				msg.append(props.get(keys[i]));
				msg.append("\n");
			}
			msg.append("--------------------------------------\n");
			commandLog.debug(msg.toString());
		}
	}

	/**
	 * Checks domain, server and node names. The node check goes through getNode(), which reads
	 * Util's node name rather than the node field.
	 */
	@Override
	public boolean validate() {

		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}

		if (getServerName() == null || getServerName().length() == 0) {

			commandLog.error("Server name not specified");
			return false;
		}

		if (getNode() == null || getNode().length() == 0) {
			commandLog.error("Node name not specified");
			return false;
		}

		return true;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isDevel() {
		return devel;
	}

	public String getNode() {
		return Util.getNodeName();
	}

	/**
	 * Returns Util's local host, which setServerHost changes only for a host that resolves.
	 */
	public String getHost() {
		return Util.getLocalHost();
	}

	public boolean isRedir() {
		return redir;
	}

	public boolean isSafeMode() {
		return safeMode;
	}

	/**
	 * Also written as "true" or "false" to the obnefen.debug.mode system property.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
		System.setProperty("obnefen.debug.mode", debug + "");
	}

	public void setRedir(boolean redir) {
		this.redir = redir;
	}

	public void setSafeMode(boolean safeMode) {
		this.safeMode = safeMode;
	}

	public void setDevel(boolean devel) {
		this.devel = devel;
		System.setProperty("obnefen.development.mode", devel + "");
	}

	/**
	 * System.setProperty throws NullPointerException for a null node before the field is assigned.
	 */
	public void setNode(String node) {
		System.setProperty("obnefen.node.name", node);
		this.node = node;
	}

	@Override
	public void setServerHost(String host) {
		super.setServerHost(host);
		this.host = host;
		// The host is recorded before it is resolved. An unknown host is only logged, and
		// obnefen.local.host and Util's local host are left unchanged.
		try {
			InetAddress.getByName(host);
		}
		catch (UnknownHostException unknow) {
			commandLog.error("Unknown host: " + host);
			return;
		}
		System.setProperty("obnefen.local.host", host);
		Util.setLocalHost(host);
	}
	
	@Override
	public boolean requiresManagementEJB() {
		return false;
	}
}
