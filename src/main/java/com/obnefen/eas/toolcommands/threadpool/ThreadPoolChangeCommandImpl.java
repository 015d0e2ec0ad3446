/*
 * Updates an existing thread pool, identified by domain, server and pool name, through its MBean.
 * execute sends setDescription only when a description was set, and setMaxThreadCount only when
 * the count differs from -1. Either call, both, or neither can happen.
 */
package com.obnefen.eas.toolcommands.threadpool;

import com.obnefen.eas.api.tools.ThreadPoolChangeCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ThreadPoolChangeCommandImpl extends AbstractManagementCommand
		implements ThreadPoolChangeCommand {

	/**
	 * This defaults to -1, so an unset count is not sent.
	 */
	protected int maxThreadCount = -1;
	protected String name;
	protected String description;
	
	public void execute() throws Exception {
		// For example, domain "d", pool "p" and server "s" give
		// d:j2eeType=ThreadPool,ThreadPoolResource=ThreadPool,name=p,J2EEServer=s. This is the
		// same pattern the remove command uses.
		ObjectName oname= new ObjectName(getDomainName() + 
				":j2eeType=ThreadPool,ThreadPoolResource=ThreadPool,name=" +
				getName() + ",J2EEServer=" + getServerName());
		// Only null skips the call, so an empty description is still sent.
		if(getDescription()!=null) {
			getManagementEJB().invoke(oname,
					"setDescription",
					new Object[] { getDescription() },
					new String[] { String.class.getName() });
		}
		// -1 means the thread count is left unchanged
		if(getMaxThreadCount()!=-1){
			// Integer.TYPE gives the signature "int", which matches a primitive int parameter. The
			// value itself travels boxed in an Integer.
			getManagementEJB().invoke(oname,
					"setMaxThreadCount",
					new Object[] { new Integer(getMaxThreadCount()) },
					new String[] { Integer.TYPE.getName() });
		}
		
	}
	
	/**
	 * The thread count is not validated, so any value other than -1, including 0 or negatives, is
	 * passed through.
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
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;	
	}
}
