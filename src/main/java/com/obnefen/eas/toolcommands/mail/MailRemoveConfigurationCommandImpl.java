/*
 * Removes a named mail configuration by invoking the no-argument `remove` operation on its
 * management bean. The bean name is built from the domain, the given name and the server.
 * `validate` only requires that name.
 */
package com.obnefen.eas.toolcommands.mail;

import com.obnefen.eas.api.tools.MailRemoveConfigurationCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class MailRemoveConfigurationCommandImpl extends AbstractManagementCommand implements MailRemoveConfigurationCommand
{
    protected String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

	public void execute() throws Exception
    {
		// With name "smtp" on server "s1" this gives
		// "…:j2eeType=MailConf,name=smtp,J2EEServer=s1,MailResource=MailResources".
		ObjectName mailConfiguration = new ObjectName(getDomainName() + ":j2eeType=MailConf,"
					                                + "name=" + getName() + ","
													+ "J2EEServer=" + getServerName() + ","
													+ "MailResource=MailResources");

        getManagementEJB().invoke(mailConfiguration, "remove", new Object[] {}, new String[] {});
    }

	/**
	 * Without this check, a null name would be concatenated into the bean name as the literal text
	 * "null".
	 */
	public boolean validate()
	{
		if (getName() == null || getName().length() == 0)
		{
            commandLog.error("Name not specified");
			return false;
		}

		return true;
	}
}
