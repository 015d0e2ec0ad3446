package com.obnefen.eas.api.tools;

import javax.management.j2ee.Management;

/**
 * Base of every command in this package: connection settings, log, validation and execution.
 */
public interface ManagementCommand
{	
	// Standard set/get methods for domain name
	public void setDomainName(String domain);
	public String getDomainName();

	// Standard Set/get methods for server name
	public void setServerName(String name);
	public String getServerName();

	// Standard Set/get methods for server host
	public void setServerHost(String host);
	public String getServerHost();

	/**
	 * Only needed when requiresManagementEJB returns true.
	 */
	public void setManagementEJB(Management ejb);
	public Management getManagementEJB();

	public void setManagementCommandLog(ManagementCommandLog log);
	public ManagementCommandLog getManagementCommandLog();

	/**
	 * execute may throw any checked Exception, so callers need a handler for every failure type.
	 */
	public void execute() throws Exception;
	
	/**
	 * Checks that the required properties of the command has been set.
	 */
	public boolean validate();

	/**
	 * If the command requires the Management Enterprise Java Bean, return
	 * true, otherwise false.
	 */
	public boolean requiresManagementEJB();

	/**
	 * Set the user name which is used to lookup the Management EJB.
	 */
	public void setUsername(String username);

	/**
	 * Get the user name which is used to lookup the Management EJB.
	 */
	public String getUsername();

	/**
	 * Set the password which is used to lookup the Management EJB.
	 */
	public void setPassword(String password);

	/**
	 * Get the password which is used to lookup the Management EJB.
	 */
	public String getPassword();

}
