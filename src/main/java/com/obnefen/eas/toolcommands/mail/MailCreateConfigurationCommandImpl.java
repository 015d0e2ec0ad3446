/*
 * Creates a new mail configuration by invoking `createMailConf` on the server's MailResources
 * management bean through the management EJB. The caller fills the fields through the setters and
 * calls `validate` before `execute`. `validate` rejects a missing name, JNDI name, sender, user or
 * host. Description is optional, and its getter turns null into an empty string. The change
 * command reuses these fields and accessors.
 */
package com.obnefen.eas.toolcommands.mail;

import com.obnefen.eas.api.tools.MailCreateConfigurationCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class MailCreateConfigurationCommandImpl
	extends AbstractManagementCommand
	implements MailCreateConfigurationCommand
{
    /**
     * Command parameters set by the caller; null means the option was not given.
     */
    protected String name;
    protected String description;
    protected String jndiName;
    protected String mailFrom;
    protected String mailUser;
    protected String mailHost;

	public void execute() throws Exception
	{
		// Targets the parent MailResources bean, because the new configuration's own bean does not
		// exist until `createMailConf` returns.
		ObjectName mailConfiguration = new ObjectName(getDomainName() + ":j2eeType=MailResource,"
					   								+ "name=MailResources,"
													+ "J2EEServer=" + getServerName());

		// Arguments and the six-entry signature must stay in the same order: name, description,
		// JNDI name, from, user, host. The server matches the operation by name and signature.
		getManagementEJB().invoke(mailConfiguration, "createMailConf", new Object[] {this.getName(), this.getDescription(), this.getJndiName(),
																	this.getMailFrom(), this.getMailUser(), this.getMailHost()},
						   	   			  		 new String[] {String.class.getName(), String.class.getName(), String.class.getName(),
						   	   			  		 			   String.class.getName(), String.class.getName(), String.class.getName()});
	}

	/**
	 * Checks run in a fixed order, and the first failure is logged and ends validation. For
	 * example, a name with an empty JNDI name logs only "JNDI Name not specified", even if host is
	 * also missing. A missing description is never rejected.
	 */
	public boolean validate()
	{
		if (this.getName() == null || this.getName().length() == 0)
		{
			commandLog.error("Name not specified");
			return false;
		}

		if (this.getJndiName() == null || this.getJndiName().length() == 0)
		{
			commandLog.error("JNDI Name not specified");
			return false;
		}

		if (this.getMailFrom() == null || this.getMailFrom().length() == 0)
		{
			commandLog.error("Mail from not specified");
			return false;
		}

		if (this.getMailUser() == null || this.getMailUser().length() == 0)
		{
			commandLog.error("Mail user not specified");
			return false;
		}

		if (this.getMailHost() == null || this.getMailHost().length() == 0)
		{
			commandLog.error("Mail host not specified");
			return false;
		}

		return true;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		// Mapping null to "" means callers always get a string. The change command checks the
		// field instead, so an unset description keeps the stored one.
		if (description == null)
		{
			return "";
		}

		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public String getMailFrom()
	{
		return mailFrom;
	}

	public void setMailFrom(String mailFrom)
	{
		this.mailFrom = mailFrom;
	}

	public String getMailUser()
	{
		return mailUser;
	}

	public void setMailUser(String mailUser)
	{
		this.mailUser = mailUser;
	}

	public String getMailHost()
	{
		return mailHost;
	}

	public void setMailHost(String mailHost)
	{
		this.mailHost = mailHost;
	}
}
