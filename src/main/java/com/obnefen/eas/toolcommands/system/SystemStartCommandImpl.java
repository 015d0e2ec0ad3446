/*
 * Starts a named system either on one server or, when the given server name matches a cluster name
 * in the domain, on each domain server that hosts the system. execute chooses the target servers.
 * start builds the JMX ObjectName for each one and calls its no-argument "start" operation through
 * the management EJB. validate requires non-empty domain, server and system names. The domain and
 * server names come from the inherited command base, while the system name is stored here.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemStartCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class SystemStartCommandImpl extends AbstractManagementCommand
		implements SystemStartCommand {
	
	protected String systemName;
	
	public void execute() throws Exception {
		boolean isServerACluster = false;
		// cnames is used without a null check, unlike snames below, so a null result would throw
		// here. An empty array just leads to the single-server branch.
		String cnames[]= getClusterNames(getDomainName());
		for (int i = 0; i <cnames.length; i++) {
			if (getServerName().equals(cnames[i])) {
				isServerACluster= true;
				break;
			}
		}
		
		// For a cluster, start the system on every server in the domain that hosts it
		if (isServerACluster) {
			String snames[]= getServerNames(getDomainName());
			// A null server list starts nothing. isSystemOnServer filters each server, so start is
			// only invoked on servers that report hosting the system.
			if (snames!=null) {
				for (int i = 0; i <snames.length; i++) {
					if(isSystemOnServer(getDomainName(),snames[i],getSystemName())) {
						start(getDomainName(), snames[i], getSystemName());
					}
				}
			}
		
		} else {
			start(getDomainName(), getServerName(), getSystemName());	
		}
	}
	
	protected void start(String domainname, String servername, String systemname)
	throws Exception {
		try {
			// For example, domain "d", server "s1" and system "app" give
			// d:j2eeType=J2EESystemContainer,J2EEServer=s1,name=app. The operation takes no
			// arguments, hence the empty params and signature arrays.
			getManagementEJB().invoke(
					new ObjectName(domainname + ":j2eeType=J2EESystemContainer,J2EEServer="
							+ servername + ",name=" + systemname),	
							"start",
							new Object[] {},	
							new String[] {});
		} catch (InstanceNotFoundException infe) {
			// A missing MBean is logged instead of rethrown, so the cluster loop goes on to the
			// remaining servers. Any other exception propagates to the caller.
			commandLog.error("System name \"" + getSystemName() + "\" does not exist");	
		}
			
	}
	
	
	/**
	 * The checks run in the order domain, server, system. Only the first missing value is logged
	 * before false is returned.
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
