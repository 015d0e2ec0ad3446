package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.api.tools.DomainCreateCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

/**
 * <code>CreateDomainTool</code> is a tool to create a domain.
 * 
 */
public class CreateDomainTool extends AbstractToolSubCommand {
    /**
     * domainCreateCommand : The domain create command object
     */
    protected DomainCreateCommand domainCreateCommand = (DomainCreateCommand) DefaultToolCmdFactory.getToolCommand(DomainCreateCommand.class
            .getName());

    /**
     * Return the domain create command object.
     * 
     * @return the domain create command object
     */
    protected ManagementCommand getManagementCommand() {
        return domainCreateCommand;
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        addArgument(new ToolArgument("base-dir"));
        addArgument(new ToolArgument("domain-name"));
        addArgument(new ToolArgument("server-name"));
    }

    /**
     * Define the options for the tool.
     */
    protected void defineOptions() {
        // setType is called only when -t is given. Otherwise the command object keeps whatever
        // type it already holds.
        addOption(new ToolOption("type", 1, 't', "<cluster|singleserver|multipleservers>", "Default to singleserver"));
        addOption(new ToolOption("properties", 1, 'r', "< file>", "Specify default values for the domain"));
    }

    /**
     * Parse the argument list.
     * 
     * @param aArgs
     *            the argument list
     */
    protected void parseArguments(String[] aArgs) {
        // The indexes follow the order of the addArgument calls: base-dir, domain-name,
        // server-name. Reordering either list without the other swaps the values.
        domainCreateCommand.setBaseDir(aArgs[0]);
        domainCreateCommand.setDomain(aArgs[1]);
        domainCreateCommand.setServer(aArgs[2]);
    }

    /**
     * Parse the option list.
     * 
     * @param aOptArgs
     *            The option list.
     */
    protected void parseOptions(String[] aOptArgs) {
        String[] opts = getOptions(aOptArgs);
        getopt = new Getopt("createdomain", opts, getShortOptionString(), getOptions());
        
        int c = 0;
        // Loops until getopt returns -1. A letter not handled here falls to default and is
        // ignored.
        while ((c = getopt.getopt()) != -1) {
            switch (c) {
            case 't':
                domainCreateCommand.setType(getopt.getOptarg());
                break;
            case 'r':
                // Only the path is wrapped in a File here. The file is not opened or checked.
                domainCreateCommand.setPropertyFile(new File(getopt.getOptarg()));
                break;
            default:
                break;
            }
        }
    }
}
