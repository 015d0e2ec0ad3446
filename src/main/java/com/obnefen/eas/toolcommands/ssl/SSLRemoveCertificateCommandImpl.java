/*
 * Removes a named certificate from a named keystore by calling removeCertificate on the server's
 * Security resource with three strings: the certificate name, the keystore name and the keystore
 * password. The setters fill the fields, validate rejects null or empty values in that order, and
 * execute sends the values as they were set.
 */
package com.obnefen.eas.toolcommands.ssl;

import com.obnefen.eas.api.tools.SSLRemoveCertificateCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class SSLRemoveCertificateCommandImpl extends AbstractManagementCommand
		implements SSLRemoveCertificateCommand {

	protected String name;

	protected String keyStoreName;

	protected String keyStorePassword;

	public void execute() throws Exception {

		ObjectName secRes = new ObjectName(getDomainName()
				+ ":name=Security,j2eeType=SecurityResource,J2EEServer="
				+ getServerName());

		// The order here must match sig and the operation's parameter order: certificate name,
		// keystore name, password.
		Object[] params = { getName(), getKeyStoreName(), getKeyStorePassword(), };

		String[] sig = {
				String.class.getName(),
				String.class.getName(),
				String.class.getName(), };

		getManagementEJB().invoke(secRes, "removeCertificate", params, sig);

	}

	/**
	 * Stops at the first missing value, so each call logs at most one error.
	 */
	public boolean validate() {
		if (getName() == null || getName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		} else if (getKeyStoreName() == null || getKeyStoreName().length() == 0) {
			commandLog.error("Keystore name not specified");
			return false;
		} else if (getKeyStorePassword() == null
				|| getKeyStorePassword().length() == 0) {
			commandLog.error("Keystore password name not specified");
			return false;
		}
		return true;
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(String s) {
		keyStoreName = s;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKeyStorePassword(String ksp) {
		keyStorePassword = ksp;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}
}
