package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.api.tools.DomainExportCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * Exports one named domain. The target file is given by an option, not by a positional argument.
 */
public class ExportDomainTool extends AbstractToolSubCommand {

    protected DomainExportCommand domainExportCommand = (DomainExportCommand) DefaultToolCmdFactory.getToolCommand(DomainExportCommand.class
            .getName());

    /**
     * Return the export command object
     *
     * @return the export command object
     */
    protected ManagementCommand getManagementCommand() {
        return domainExportCommand;
    }

    /**
     * Define the options for the tool.
     */
    protected void defineOptions() {
        // The long name is "file" but the short letter is 'i'. parseOptions switches on 'i', so
        // both must change together.
        addOption(new ToolOption("file", 1, 'i', "<export-file>", null));
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        addArgument(new ToolArgument("domain-name"));
    }

    /**
     * Parse the option list.
     *
     * @param aOptArgs The option list.
     */
    protected void parseOptions(String[] aOptArgs) {
        String[] opts = getOptions(aOptArgs);
        getopt = new Getopt("exportdomain", opts, getShortOptionString(), getOptions());

        int c = 0;
        while ((c = getopt.getopt()) != -1) {
            switch (c) {
                case 'i':
                    String file = getopt.getOptarg();
                    domainExportCommand.setFile(file);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parse the argument list.
     *
     * @param aArgs the argument list
     */
    protected void parseArguments(String[] aArgs) {
        // The domain name is the only positional argument. Any entries past aArgs[0] are ignored.
        domainExportCommand.setDomain(aArgs[0]);
    }
}
