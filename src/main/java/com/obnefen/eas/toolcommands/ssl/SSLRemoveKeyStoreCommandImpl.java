/*
 * Deletes an SSL keystore by name, calling deleteSSLKeyStore on the server's Security resource
 * with the string given to setName. validate refuses a null or empty name before execute is
 * reached.
 */
package com.obnefen.eas.toolcommands.ssl;

import com.obnefen.eas.api.tools.SSLRemoveKeyStoreCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class SSLRemoveKeyStoreCommandImpl extends AbstractManagementCommand
		implements SSLRemoveKeyStoreCommand {

	public void execute() throws Exception {

		ObjectName secRes = new ObjectName(getDomainName()
				+ ":name=Security,j2eeType=SecurityResource,J2EEServer="
				+ getServerName());

		// The one-element signature names String, so the operation is matched by its parameter
		// type.
		getManagementEJB().invoke(
				secRes,
				"deleteSSLKeyStore",
				new Object[] { getName(), },
				new String[] { String.class.getName() });

	}

	public boolean validate() {
		if (getName() == null || getName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}

	protected String name;

	public void setName(String s) {
		name = s;
	}

	public String getName() {
		return name;
	}
}
