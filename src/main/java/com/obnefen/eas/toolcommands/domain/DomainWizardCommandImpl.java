/*
 * Starts the graphical domain creation through DomainCreateTool.createDomainFromGUI. The command
 * takes no settings, so validate always passes, and it makes no management call.
 */
package com.obnefen.eas.toolcommands.domain;

import com.obnefen.eas.api.tools.DomainWizardCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

public class DomainWizardCommandImpl extends AbstractManagementCommand implements DomainWizardCommand
{
    public void execute() throws Exception
    {
		DomainCreateTool.createDomainFromGUI();
    }

    public boolean validate()
    {
		return true;
    }
    
    public boolean requiresManagementEJB()
    {
        return false;
    }
}
