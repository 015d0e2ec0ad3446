/*
 * Exports one server's preferences subtree from the file-system preferences store. execute() first
 * points the store's system root at the systemPrefs directory under the preferences directory. It
 * then walks com.obnefen.eas/domains/<domain>/servers/<server> and writes that node's subtree to a
 * file or to standard output. A missing domain or server node is logged, and the method returns
 * without writing. A null domain name throws IllegalArgumentException. The server argument becomes
 * the command's server name before the lookup, so the node found is the one named on the command
 * line.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerExportCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes one server's preferences subtree, found under
 * com.obnefen.eas/domains/<domain>/servers/<server>, to a file or to standard output.
 */
public class ServerExportCommandImpl
		extends AbstractManagementCommand
		implements ServerExportCommand
{
	protected String server;
	protected String file;

	@Override
	public void execute() throws Exception {

		// The lookup below reads serverName, so the server argument is made the command's server
		// name first.
		setServerName(this.server);

		// Set before systemRoot() is called below, so the lookup uses this directory.
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(Util.getPreferencesDir(), "systemPrefs"));

		OutputStream outputStream = System.out;
		// With no file, or an empty file name, the subtree goes to standard output. Otherwise
		// FileOutputStream creates or truncates the file, and the output is buffered.
		if (getFile() != null && getFile().length() > 0) {
			outputStream = new BufferedOutputStream(new FileOutputStream(getFile()));
		}

		try {
			ObnefenPreferences systemRoot = ObnefenPreferencesManager.systemRoot();
			ObnefenPreferences domains = systemRoot.node("com.obnefen.eas/domains");
			ObnefenPreferences target;
			String dname = getDomainName();
			// The domain name comes from the inherited command state. Null throws here, while a
			// missing node below is only logged.
			if (dname == null) {
				throw new IllegalArgumentException("Cannot extract server config. Domain name unknown");
			}

			if (domains.nodeExists(dname)) {
				target = domains.node(dname);
			} else {
				commandLog.error("No configuration for domain=" + dname);
				return;
			}

			ObnefenPreferences servers = target.node("servers");
			if (servers.nodeExists(serverName)) {
				target = servers.node(serverName);
			} else {
				commandLog.error("No configuration for server=" + serverName + " in domain=" + dname);
				return;
			}

			// Writes the server node together with every node beneath it.
			target.exportSubtree(outputStream);
			// Closing inside the try lets a flush or close failure reach the caller instead of
			// being swallowed by the finally block.
			if (outputStream != System.out) {
				outputStream.close();
			}
		} finally {
			// Standard output is never closed. A file is closed again here if an earlier step failed; errors from this close are ignored.
			if (outputStream != null && outputStream != System.out) {
				try {
					outputStream.close();
				}
				catch (Exception ign) {
				}
			}
		}

	}

	/**
	 * Checks only the server name. The domain name is checked in execute(), and the file may be
	 * empty.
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
