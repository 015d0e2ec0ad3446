/*
 * Removes a thread pool by calling the no-argument "remove" operation on its MBean. The MBean is
 * addressed by domain, pool name and server, using the same ObjectName pattern as the change
 * command.
 */
package com.obnefen.eas.toolcommands.threadpool;

import com.obnefen.eas.api.tools.ThreadPoolRemoveCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ThreadPoolRemoveCommandImpl extends AbstractManagementCommand
		implements ThreadPoolRemoveCommand  {
	
	protected String name;
	
	public void execute() throws Exception {
		ObjectName oname= new ObjectName(getDomainName() + 
				":j2eeType=ThreadPool,ThreadPoolResource=ThreadPool,name=" +
				getName() + ",J2EEServer=" + getServerName());
		// Unlike the system commands, no exception is caught here, so a missing pool MBean
		// propagates to the caller.
		getManagementEJB().invoke(
				oname,
				"remove",
				new Object[] {},
				new String[] {});
	}
	
	/**
	 * All three names are required, and the first missing one is logged.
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
		if (getName() == null || getName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
