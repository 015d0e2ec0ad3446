/*
 * Creates a thread pool by calling createThreadPool on a server's ThreadPoolResource MBean. The
 * new pool's name, description and maximum thread count are passed as arguments. validate requires
 * non-empty domain, server and pool names.
 */
package com.obnefen.eas.toolcommands.threadpool;

import com.obnefen.eas.api.tools.ThreadPoolCreateCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ThreadPoolCreateCommandImpl extends AbstractManagementCommand
		implements ThreadPoolCreateCommand {

	/**
	 * There is no sentinel here. If never set, this stays 0 and is still sent.
	 */
	protected int maxThreadCount;
	protected String name;
	protected String description;
	
	public void execute() throws Exception {
		// This MBean does not depend on the pool name. For example, domain "d" and server "s" give
		// d:name=ThreadPool,j2eeType=ThreadPoolResource,J2EEServer=s.
		ObjectName oname= new ObjectName(getDomainName() + 
				":name=ThreadPool,j2eeType=ThreadPoolResource" + 
				",J2EEServer=" + getServerName());
		// The signature (String, String, int) must match the argument order. The description is
		// passed even when null.
		getManagementEJB().invoke(oname,
				"createThreadPool",
				new Object[] { getName(), getDescription(), new Integer(getMaxThreadCount()) },
				new String[] { String.class.getName(),
							   String.class.getName(),
							   Integer.TYPE.getName() });	
	}
	
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}
		if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		if (getName() == null || getName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}
	
	public int getMaxThreadCount() {
		return maxThreadCount;
	}
	
	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;	
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;	
	}
	
	public void setDescription(String description) {
		this.description = description;	
	}
	
	public String getDescription() {
		return description;
	}
}
