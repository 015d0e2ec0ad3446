/*
 * execute() reads the version string from the MBean EAS:name=kernel through the management EJB,
 * and returnVersion() hands it back afterwards. validate() requires a non-empty server name.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerVersionCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ServerVersionCommandImpl
	extends AbstractManagementCommand
	implements ServerVersionCommand
{
	protected String server;

	/**
	 * Null until execute() succeeds. The reply is cast to String, so any other type throws
	 * ClassCastException.
	 */
	protected String version;

	@Override
	public void execute() throws Exception {

		version = (String) getManagementEJB().invoke(new ObjectName("EAS:name=kernel"), 
				"getVersion", new Object[0], new String[0]);
	}

	@Override
	public boolean validate() {

		if (getServer() == null || getServer().length() == 0) {
			commandLog.error("No server name specified");
			return false;
		}

		return true;
	}

	@Override
	public String returnVersion() {

		return version;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
