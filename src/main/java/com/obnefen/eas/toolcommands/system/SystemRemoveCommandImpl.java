/*
 * Removes a system container by calling removeSystemContainer on the J2EEServer resource with the
 * system name. validate requires a non-empty domain name, server name and system name.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemRemoveCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class SystemRemoveCommandImpl extends AbstractManagementCommand
		implements SystemRemoveCommand {

	protected String systemName;

	public void execute() throws Exception {

		ObjectName serverName;
		try {

			serverName = new ObjectName(getDomainName()
					+ ":j2eeType=J2EEServer,name=" + getServerName());
			getManagementEJB().invoke(
					serverName,
					"removeSystemContainer",
					new Object[] { getSystemName() },
					new String[] { "java.lang.String" });

		} catch (InstanceNotFoundException e) {
			// InstanceNotFoundException is only logged as a missing system, so execute returns
			// normally in that case. Every other exception from the try block reaches the caller.
			commandLog.error("System name \"" + getSystemName()
					+ "\" does not exist");
		}
	}

	/**
	 * Checks the values in order and logs only the first one that is missing.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		} else if (getSystemName() == null || getSystemName().length() == 0) {
			commandLog.error("System name not specified");
			return false;
		}
		return true;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

}
