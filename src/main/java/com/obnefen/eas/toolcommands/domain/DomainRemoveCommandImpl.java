/*
 * Deletes a domain through DomainCreateTool.removeDomainFromCmdLine, given its base directory and
 * name, with no management call. validate requires both values to be non-empty.
 */
package com.obnefen.eas.toolcommands.domain;

import com.obnefen.eas.api.tools.DomainRemoveCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

public class DomainRemoveCommandImpl extends AbstractManagementCommand implements DomainRemoveCommand
{
	protected String baseDir;
	protected String domain;

    @Override
    public void execute() throws Exception
    {
		DomainCreateTool.removeDomainFromCmdLine( getBaseDir(), getDomain() );
    }

	public boolean validate()
	{
		if(getBaseDir() == null || getBaseDir().length() == 0)
		{
			commandLog.error("Domain dir not specified");
			return false;
		}
		
		if(getDomain() == null || getDomain().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}

		return true;
	}
	
    /**
     * Returns false because the removal goes through DomainCreateTool alone and execute never uses
     * the management connection.
     */
    @Override
    public boolean requiresManagementEJB()
    {
        return false;
    }

	public String getBaseDir()
	{
		return baseDir;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setBaseDir(String baseDir)
	{
		this.baseDir = baseDir;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}
}
