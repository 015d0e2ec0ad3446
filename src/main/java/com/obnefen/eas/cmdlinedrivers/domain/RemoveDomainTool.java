package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.api.tools.DomainRemoveCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * <code>RemoveDomainTool</code> is a tool to remove a domain.
 * 
 */
public class RemoveDomainTool extends AbstractToolSubCommand {
    /**
     * domainRemoveCommand : The domain remove command object
     */
    protected DomainRemoveCommand domainRemoveCommand = (DomainRemoveCommand) DefaultToolCmdFactory.getToolCommand(DomainRemoveCommand.class
            .getName());

    /**
     * Return the domain remove command object.
     * 
     * @return the domain remove command object
     */
    protected ManagementCommand getManagementCommand() {
        return domainRemoveCommand;
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        // The order here fixes the indexes read in parseArguments.
        addArgument(new ToolArgument("base-dir"));
        addArgument(new ToolArgument("domain-name"));
    }

    /**
     * Parse the argument list.
     * 
     * @param aArgs
     *            the argument list
     */
    protected void parseArguments(String[] aArgs) {
        // aArgs[0] is the base dir and aArgs[1] the domain name. Swapping either list swaps the
        // values.
        domainRemoveCommand.setBaseDir(aArgs[0]);
        domainRemoveCommand.setDomain(aArgs[1]);
    }
}
