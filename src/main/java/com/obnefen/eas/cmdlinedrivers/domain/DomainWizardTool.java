package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.api.tools.DomainWizardCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

/**
 * Registers no options or arguments and overrides no parse method. It only hands the wizard
 * command to the base class.
 */
public class DomainWizardTool extends AbstractToolSubCommand {
    /**
     * Domain wizard command object
     */
    protected DomainWizardCommand domainWizardCommand = (DomainWizardCommand) DefaultToolCmdFactory.getToolCommand(DomainWizardCommand.class
        .getName());

    /**
     * Return the domain wizard command object.
     *
     * @return the domain wizard command object
     */
    protected ManagementCommand getManagementCommand() {
        return domainWizardCommand;
    }
}
