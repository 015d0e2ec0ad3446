/*
 * Stops a named system either on one server or, when the server name given is a cluster name in
 * the domain, on each domain server hosting it. It mirrors the start command step for step, but
 * invokes the no-argument "stop" operation on the J2EESystemContainer MBean. validate requires
 * non-empty domain, server and system names.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemStopCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class SystemStopCommandImpl extends AbstractManagementCommand
		implements SystemStopCommand {
	
	protected String systemName;

	public void execute() throws Exception {
		boolean isServerACluster = false;
		// There is no null guard here, so a null cluster list throws. An empty list leaves
		// isServerACluster false.
		String cnames[]= getClusterNames(getDomainName());

		for (int i = 0; i <cnames.length; i++) {
			if (getServerName().equals(cnames[i])) {
				isServerACluster= true;
				break;
			}
		}
		
		// For a cluster, stop the system on every server in the domain that hosts it
		if (isServerACluster) {
			String snames[]= getServerNames(getDomainName());
			// The null check skips the loop entirely. Servers that do not host the system are
			// never sent a stop.
			if (snames!=null) {
				for (int i = 0; i <snames.length; i++) {
					if(isSystemOnServer(getDomainName(),snames[i],getSystemName())) {
						stop(getDomainName(), snames[i], getSystemName());
					}
				}
			}		
		} else {
			stop(getDomainName(), getServerName(), getSystemName());	
		}
	}
	
	protected void stop(String domainname, String servername, String systemname) throws Exception {
		try {
			getManagementEJB().invoke(
					new ObjectName(domainname + ":j2eeType=J2EESystemContainer,J2EEServer="
							+ servername + ",name=" + systemname),	
							"stop",
							new Object[] {},	
							new String[] {});
		} catch (InstanceNotFoundException infe) {
			// The error is logged and swallowed, so one absent MBean does not abort stopping the
			// system on later servers.
			commandLog.error("System name \"" + getSystemName() + "\" does not exist");		
		}
	}
	
	/**
	 * The checks run in order and stop at the first empty or null name, logging only that one.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}
		if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		if (getSystemName() == null || getSystemName().length() == 0) {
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
