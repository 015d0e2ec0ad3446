/*
 * Calls uninstallKernlet on the server's J2EEServer MBean through the management EJB, passing the
 * name set with setKernletName. validate requires the domain, server and kernlet names in that
 * order, so only the first one missing is logged.
 */
package com.obnefen.eas.toolcommands.kernlet;

import com.obnefen.eas.api.tools.KernletUninstallCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

/**
 * Stops a kernlet of a running server and removes it from the server's configuration.
 */
public class KernletUninstallCommandImpl extends AbstractManagementCommand
		implements KernletUninstallCommand {

	/**
	 * Null until setKernletName is called; validate rejects both null and empty.
	 */
	protected String kernletName;

	public void execute() throws Exception {
		// The signature names java.lang.String so the MBean server can match the
		// one-string-argument operation. The success message is logged only if invoke returns
		// without throwing.
		getManagementEJB().invoke(
				new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
				"uninstallKernlet",
				new Object[] { getKernletName() },
				new String[] { String.class.getName() });
		commandLog.info("Kernlet \"" + getKernletName() + "\" uninstalled");
	}

	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		} else if (getKernletName() == null || getKernletName().length() == 0) {
			commandLog.error("Kernlet name not specified");
			return false;
		}
		return true;
	}

	public String getKernletName() {
		return kernletName;
	}

	public void setKernletName(String newkernletname) {
		this.kernletName = newkernletname;
	}
}
