/*
 * Asks a running server to shut down. It invokes the shutdown operation, with no arguments, on the
 * MBean <domain>:j2eeType=J2EEServer,name=<server> through the management EJB. validate() requires
 * non-empty domain and server names.
 */
package com.obnefen.eas.toolcommands.server;

import com.obnefen.eas.api.tools.ServerStopCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ServerStopCommandImpl
	extends AbstractManagementCommand
	implements ServerStopCommand
{
	protected String logCategory;
	protected String logLevel;

	@Override
	public void execute() throws Exception {

		// For example, domain d1 and server s1 give d1:j2eeType=J2EEServer,name=s1. A name that
		// does not form a valid ObjectName makes the constructor throw
		// MalformedObjectNameException.
		getManagementEJB().invoke(
				new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
				"shutdown", new Object[0], new String[0]);
	}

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
		return true;
	}

	public String getLogCategory() {
		return logCategory;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogCategory(String logCategory) {
		this.logCategory = logCategory;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
}
