package com.obnefen.eas.domainmanager.createtool;

import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.util.FileUtil;

import java.io.File;

import org.apache.log4j.Category;

/**
 * This class encapsultes the command needed to remove a sever or a domain.
 */
public class RemoveDomainCommand extends AbstractCommand {
    private static final Category log = Category.getInstance(RemoveDomainCommand.class);

	public static String REMOVE_SERVER_FROM_DOMAIN = "Remove server from domain";
	public static String REMOVE_DOMAIN = "Remove domain";

	public RemoveDomainCommand() {
		initialize();
	}

	/**
	 * Anything but the REMOVE_SERVER_FROM_DOMAIN constant itself, null included, removes the whole
	 * domain.
	 */
	public boolean execute() {
		// Choose the correct execution method
		if (commandType == REMOVE_SERVER_FROM_DOMAIN)
			return executeRemoveServerFromDomain();
		else
			return executeRemoveDomain();
	}

	/**
	 * Only the first server def is used, so servers must hold at least one or get(0) throws. The
	 * steps run in order and stop at the first failure, and nothing done before it is undone. If
	 * preferences cannot be removed, no files are touched. A later failure leaves the preferences
	 * already gone.
	 */
	public boolean executeRemoveServerFromDomain() {
		String servername = ((ServerDef)servers.get(0)).name;

		if (log.isDebugEnabled()) log.debug("Removing server from existing domain;; " +
						"domain name=" + domainName +
						", server name=" + servername +
						", install dir = " + installDir
						);

		// installDir is the domain directory itself, as DomainCreateTool passes
		// installDir/domainShortName.
		domainDir = new File(installDir);

		// Remove the preferences
		if (!removePreferences(servername)) {
			log.error("Failed to remove preferences"); return false;
		}
		if (!removeServerFiles(servername)) {
			log.error("Failed to remove the server directory");
			return false;
		}
		if (!removeLibs(servername)) {
			log.error("Failed to remove the lib directory");
			return false;
		}
		if (!removeLogs(servername)) {
			log.error("Failed to remove the log directory");
			return false;
		}
		if (!undeployApps(servername)) {
			log.error("Failed to undeploy the applications");
			return false;
		}
		// Scripts must exist
		if (!removeScripts(servername)) {
			log.error("Failed to remove the startup scripts");
			return false;
		}

		// Return
		return true;
	}

	public boolean executeRemoveDomain() {
		if (log.isDebugEnabled()) log.debug("Removing domain, " +
						"domain name=" + domainName +
						", install dir = " + installDir
						);

		domainDir = new File(installDir);

		// Remove the domain
		if (!removeDomain()) {
			log.warn("Failed to remove domain directory");
			return false;
		}

		return true;
	}

	/**
	 * Remove the preferences under this path: <br>
	 *  - com.obnefen.eas/domains/{domainName}/servers/{serverName}<br>
	 * If no preference exists, false is returned.
	 */
	boolean removePreferences(String serverName) {
		// Get the root preferences
		ObnefenPreferences systemRoot = ObnefenPreferencesManager.systemRoot();

		// Find the domains node
		ObnefenPreferences domains = systemRoot.node("com.obnefen.eas/domains");

		// A missing domain node, a missing server node or a BackendStoreException all return
		// false, which stops the removal before any files are deleted.
		try {
			// Find the preferences node for this domain
			if (!domains.nodeExists(domainName)) {
				log.error("No configuration for domain=" + domainName); return false;
			}
			ObnefenPreferences domain = domains.node(domainName);

			// Find the server preference node
			ObnefenPreferences servers = domain.node("servers");
			if (!servers.nodeExists(serverName)) {
				log.error("No configuration for server=" + serverName + " in domain=" + domainName); return false;
			}

			// Remove the preference node
			domain = servers.node(serverName);
			domain.removeNode();

			return true;
		}
		catch (BackendStoreException e) {
			log.error("BackendStoreException"); return false;
		}
	}

	/**
	 * For server "s1" this deletes domainDir/servers/s1. The lib, logs and applicationrepository
	 * helpers follow the same pattern.
	 */
	boolean removeServerFiles(String serverName) {
		File serverDir = new File(new File(domainDir, "servers"), serverName);
		return removeDir(serverDir);
	}

	boolean removeLibs(String serverName) {
		File libDir = new File(new File(domainDir, "lib"), serverName);
		return removeDir(libDir);
	}

	boolean removeLogs(String serverName) {
		File logDir = new File(new File(domainDir, "logs"), serverName);
		return removeDir(logDir);
	}

	boolean undeployApps(String serverName) {
		// Remove the apps from the application repository
		File appRepos = new File(new File(domainDir, "applicationrepository"), serverName);
		return removeDir(appRepos);
	}

	boolean removeScripts(String serverName) {
		// All scripts are attempted even if one delete fails. For "s1" they are
		// bin/startProductionServer-s1.sh, bin/startDevelServer-s1.sh and their .cmd twins, as the
		// script generators write them.
		boolean allDeleted = true;
		String[] prefixes = { "startProductionServer-", "startDevelServer-" };

		for (int i = 0; i < prefixes.length; i++) {
			// Remove the unix scipt
			File unixScript = new File(new File(domainDir, "bin"),
							prefixes[i] + serverName + ".sh");
			if (!unixScript.delete()) {
				allDeleted = false;
			}

			// Remove the windows scipt
			File windowsScript = new File(new File(domainDir, "bin"),
							prefixes[i] + serverName + ".cmd");
			if (!windowsScript.delete()) {
				allDeleted = false;
			}
		}

		return allDeleted;
	}

	boolean removeDomain() {
		return removeDir(domainDir);
	}

	/**
	 * A directory that does not exist counts as removed. Otherwise success means the directory is
	 * gone after deleteDir.
	 */
	boolean removeDir(File dir) {
		if (dir.exists()) {
			FileUtil.deleteDir(dir);
			return !dir.exists();
		}
		else {
			return true;
		}
	}
}
