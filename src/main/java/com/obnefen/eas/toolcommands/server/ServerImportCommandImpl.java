/*
 * Replaces one existing server's preferences subtree with one read from a file. execute() points
 * the preferences system root at systemPrefs and finds
 * com.obnefen.eas/domains/<domain>/servers/<server>. It copies that subtree into a byte buffer,
 * removes the node and imports the file. If the import throws, the saved bytes are imported again
 * and the original error is rethrown. A missing domain or server is only logged. The input file is
 * opened before any lookup and closed in the finally block whatever the outcome.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerImportCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ServerImportCommandImpl
		extends AbstractManagementCommand
		implements ServerImportCommand
{
	protected String server;
	protected String file;

	@Override
	public void execute() throws Exception {

		// As in export: the server argument and the current domain name the node.
		setServerName(this.server);
		String domainName = getDomainName();

		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(Util.getPreferencesDir(), "systemPrefs"));
		// Opened before anything is looked up or removed. A missing file makes FileInputStream
		// throw FileNotFoundException while the stored preferences are still untouched.
		InputStream inputStream = new BufferedInputStream(new FileInputStream(getFile()));

		try {
			ObnefenPreferences systemRoot = ObnefenPreferencesManager.systemRoot();
			ObnefenPreferences domains = systemRoot.node("com.obnefen.eas/domains");
			ObnefenPreferences target;

			if (domains.nodeExists(domainName)) {
				target = domains.node(domainName);
			} else {
				commandLog.error("No configuration for domain=" + domainName);
				return;
			}

			ObnefenPreferences servers = target.node("servers");
			// Only an existing server can be imported. Its old node is removed first, so keys
			// absent from the file do not survive. A file that fails to import puts the old node back.
			ByteArrayOutputStream oldServer = new ByteArrayOutputStream();
			if (servers.nodeExists(serverName)) {
				target = servers.node(serverName);
				// The export must finish before removeNode(), because these bytes are the only
				// copy used to restore the server.
				target.exportSubtree(oldServer);
				target.removeNode();
			} else {
				commandLog.error("No configuration for server=" + serverName + " in domain=" + domainName);
				return;
			}

			try {
				ObnefenPreferencesManager.importPreferences(inputStream);
			} catch (Exception e) {
				// Restores the in-memory copy made before removal. If this restore itself throws,
				// its exception propagates and e is lost.
				ObnefenPreferencesManager.importPreferences(new ByteArrayInputStream(oldServer.toByteArray()));
				throw e;
			}
		} finally {
			// Close errors are ignored so they cannot replace an exception thrown from the try
			// block.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (Exception ign) {
			}
		}
	}

	/**
	 * Checks only the server name. A null file name makes the FileInputStream constructor throw
	 * NullPointerException in execute().
	 */
	@Override
	public boolean validate() {

		if (getServer() == null || getServer().length() == 0) {
            commandLog.error("Server name not specified");
			return false;
		}

		return true;
	}

	public String getFile() {
		return file;
	}

	public String getServer() {
		return server;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public boolean requiresManagementEJB() {
		return false;
	}
}
