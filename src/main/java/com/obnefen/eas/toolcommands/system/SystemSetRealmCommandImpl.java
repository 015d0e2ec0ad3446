/*
 * Sets the security realm of an existing system container by calling setSecurityRealm on its
 * J2EESystemContainer resource with the realm string. validate requires a domain name, server
 * name, system name and realm.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemSetRealmCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class SystemSetRealmCommandImpl extends AbstractManagementCommand
		implements SystemSetRealmCommand {

	private String systemName;
	private String realm;

	public void execute() throws Exception {
		// The key order in the ObjectName string does not matter to JMX, which compares key
		// properties as a set.
		ObjectName systemObjectName = new ObjectName(getDomainName()
				+ ":j2eeType=J2EESystemContainer,J2EEServer=" + getServerName()
				+ ",name=" + getSystemName());

		getManagementEJB().invoke(systemObjectName, "setSecurityRealm",
				new Object[] { getRealm() },
				new String[] { "java.lang.String" });
	}

	/**
	 * Values are trimmed before the length check, so a whitespace-only value such as "  " is
	 * rejected. The values themselves are sent untrimmed.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().trim().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null
				|| getServerName().trim().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		} else if (getSystemName() == null
				|| getSystemName().trim().length() == 0) {
			commandLog.error("System name not specified");
			return false;
		} else if (getRealm() == null || getRealm().trim().length() == 0) {
			commandLog.error("Realm name not specified");
			return false;
		}
		return true;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}
}
