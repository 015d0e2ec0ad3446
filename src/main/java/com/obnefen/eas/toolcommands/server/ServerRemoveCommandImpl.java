/*
 * Removes a named server from a domain without a running server. It hands the domain directory,
 * the current domain name and the server name to DomainCreateTool. validate() rejects a null or
 * empty server name, and no management EJB is used.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerRemoveCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

public class ServerRemoveCommandImpl
	extends AbstractManagementCommand
	implements ServerRemoveCommand
{
	protected String server;
	/**
	 * Passed unchanged to DomainCreateTool. validate() does not check it.
	 */
	protected String domainDir;

	@Override
	public void execute() throws Exception {

		DomainCreateTool.removeServerFromDomainFromCmdLine(getDomainDir(), getDomainName(),
				getServer());
	}

	@Override
	public boolean validate() {

		if (getServer() == null || getServer().length() == 0) {
			commandLog.error("No server name specified");
			return false;
		}

		return true;
	}

	public String getDomainDir() {
		return domainDir;
	}

	public String getServer() {
		return server;
	}

	public void setDomainDir(String domainDir) {
		this.domainDir = domainDir;
	}

	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public boolean requiresManagementEJB() {
		return false;
	}
}
