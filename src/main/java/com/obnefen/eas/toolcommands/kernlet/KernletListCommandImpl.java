/*
 * Asks the server's J2EEServer MBean, named from the domain and server name, for its kernlet names
 * through the management EJB, and logs one line per kernlet. validate checks that both names are
 * non-empty before execute uses them.
 */
package com.obnefen.eas.toolcommands.kernlet;

import com.obnefen.eas.api.tools.KernletListCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

/**
 * Lists the kernlets configured in a running server.
 */
public class KernletListCommandImpl extends AbstractManagementCommand
		implements KernletListCommand {

	public void execute() throws Exception {
		// The operation takes no arguments, so the parameter and signature arrays are both empty.
		// The result is cast to String[] and may be null.
		String[] kernlets = (String[]) getManagementEJB().invoke(
				new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
				"getKernlets", new Object[0], new String[0]);

		// A null result and an empty result are handled alike: one message is logged and nothing
		// else.
		if (kernlets == null || kernlets.length == 0) {
			commandLog.info("There are no kernlets in this server");
			return;
		}
		commandLog.info("Kernlets in the " + getServerName() + " server:");
		for (int i = 0; i < kernlets.length; i++) {
			commandLog.info("  " + kernlets[i]);
		}
	}

	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		return true;
	}
}
