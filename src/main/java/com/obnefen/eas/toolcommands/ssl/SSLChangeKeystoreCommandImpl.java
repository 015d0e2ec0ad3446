/*
 * Replaces the server's SSL keystore by sending the SSLKeyStore given to setSSLKeystore to the
 * updateSSLKeystore operation of the Security resource for the configured domain and server.
 * validate only checks that the keystore has a non-empty name, and setSSLKeystore must be called
 * before validate or execute.
 */
package com.obnefen.eas.toolcommands.ssl;

import com.obnefen.eas.api.tools.SSLChangeKeystoreCommand;
import com.obnefen.eas.security.SSLKeyStore;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class SSLChangeKeystoreCommandImpl extends AbstractManagementCommand
		implements SSLChangeKeystoreCommand {

	private SSLKeyStore keystore;

	public void execute() throws Exception {

		ObjectName secRes = new ObjectName(getDomainName()
				+ ":name=Security,j2eeType=SecurityResource,J2EEServer="
				+ getServerName());

		getManagementEJB().invoke(
				secRes,
				"updateSSLKeystore",
				new Object[] { keystore },
				new String[] { SSLKeyStore.class.getName() });

	}

	public boolean validate() {
		if (keystore.getName() == null || keystore.getName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}

	public void setSSLKeystore(SSLKeyStore ks) {
		keystore = ks;
	}
}
