package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.api.tools.DomainImportCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * <code>ImportDomainTool</code> is a tool to import a domain from a file.
 *
 */
public class ImportDomainTool extends AbstractToolSubCommand {
    /**
     * domainImportCommand : The domain import command object
     */
    protected DomainImportCommand domainImportCommand = (DomainImportCommand) DefaultToolCmdFactory.getToolCommand(DomainImportCommand.class
            .getName());

    /**
     * Return the import command object.
     * 
     * @return the import command object
     */
    protected ManagementCommand getManagementCommand() {
        return domainImportCommand;
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        // Unlike export, the file is a positional argument here, and no options are defined.
        addArgument(new ToolArgument("domain-name"));
        addArgument(new ToolArgument("file"));
    }

    /**
     * Parse the argument list.
     * 
     * @param aArgs
     *            the argument list
     */
    protected void parseArguments(String[] aArgs) {
        // The indexes follow defineArguments: domain name first, then file.
        domainImportCommand.setDomain(aArgs[0]);
        domainImportCommand.setFile(aArgs[1]);
    }
}
