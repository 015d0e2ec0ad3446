/*
 * Updates an existing mail configuration on the server by calling one setter operation on its
 * management bean for each attribute the user supplied. Attributes left unset are skipped, so
 * their stored values stay as they are. The fields and accessors come from the create command;
 * only the target name and `validate` change, so a partial update is accepted.
 */
package com.obnefen.eas.toolcommands.mail;

import com.obnefen.eas.api.tools.MailChangeConfigurationCommand;

import javax.management.ObjectName;

public class MailChangeConfigurationCommandImpl
	extends MailCreateConfigurationCommandImpl
	implements MailChangeConfigurationCommand
{
	public void execute() throws Exception
	{
		// Names the mail configuration itself: name "smtp" on server "s1" gives
		// "…:j2eeType=MailConf,MailResource=MailResources,name=smtp,J2EEServer=s1". Key order does
		// not matter to `ObjectName` matching, so this is the same bean the remove command
		// targets.
		ObjectName mailConfiguration = new ObjectName(getDomainName() + ":j2eeType=MailConf,MailResource=MailResources,"
					   								+ "name=" + getName()
					   								+ ",J2EEServer=" + getServerName());

		// The inherited getter never returns null, so the field is checked: an unset description
		// is skipped here to keep the stored one.
		if (this.description != null)
		{
			getManagementEJB().invoke(mailConfiguration, "setDescription", new Object[] {this.getDescription()}, new String[] {String.class.getName()});
		}

		if (this.getJndiName() != null)
		{
			// Only null is skipped; an empty string is sent as-is and overwrites the stored value.
			getManagementEJB().invoke(mailConfiguration, "setJndiName", new Object[] {this.getJndiName()}, new String[] {String.class.getName()});
		}

		if (this.getMailFrom() != null)
		{
			getManagementEJB().invoke(mailConfiguration, "setMailFrom", new Object[] {this.getMailFrom()}, new String[] {String.class.getName()});
		}

		if (this.getMailHost() != null)
		{
			getManagementEJB().invoke(mailConfiguration, "setMailHost", new Object[] {this.getMailHost()}, new String[] {String.class.getName()});
		}

		if (this.getMailUser() != null)
		{
			getManagementEJB().invoke(mailConfiguration, "setMailUser", new Object[] {this.getMailUser()}, new String[] {String.class.getName()});
		}
	}

	/**
	 * Only the name is required, because every other attribute is optional in an update.
	 */
	public boolean validate()
	{
		if (this.getName() == null || this.getName().length() == 0)
		{
			commandLog.error("Name not specified");
			return false;
		}

		return true;
	}
}
