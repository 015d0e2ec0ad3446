/*
 * Adds a named server to a domain without a running server. validate() rejects a null or empty
 * server name. execute() then passes the domain directory, the current domain name and the server
 * name to DomainCreateTool.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerCreateCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import java.util.Properties;

public class ServerCreateCommandImpl
	extends AbstractManagementCommand
	implements ServerCreateCommand
{
	protected String server;
	/**
	 * Passed unchanged to DomainCreateTool. validate() does not check it, so it may be null.
	 */
	protected String domainDir;

	@Override
	public void execute() throws Exception {

		// No extra server properties are passed here; system properties (among them the install's
		// config/default.properties) are the defaults.
		DomainCreateTool.addServerToDomainFromCmdLine(getDomainDir(), getDomainName(),
				getServer(), new Properties(System.getProperties()));
	}

	@Override
	public boolean validate() {

		if (getServer() == null || getServer().length() == 0) {
			commandLog.error("No server name specified");
			return false;
		}

		return true;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getDomainDir() {
		return domainDir;
	}

	public void setDomainDir(String domainDir) {
		this.domainDir = domainDir;
	}

	/**
	 * Returns false, and execute() never calls getManagementEJB().
	 */
	@Override
	public boolean requiresManagementEJB() {
		return false;
	}
}
