/*
 * Command-line front end for changing a deployed application. The ArchiveChangeCommand from the
 * constructor receives the version and the no-activation and no-restart switches from
 * parseOptions, and the system and application names from parseArguments. getManagementCommand
 * returns that same object. Host and server options come from the base class helpers and are not
 * handled in this class's parseOptions.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveChangeCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ChangeArchiveTool extends AbstractToolSubCommand
{

    protected ArchiveChangeCommand archiveChangeCommand;

    public ChangeArchiveTool()
    {
        this.archiveChangeCommand = (ArchiveChangeCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveChangeCommand");
    }

    protected ManagementCommand getManagementCommand()
    {
        return this.archiveChangeCommand;
    }

    protected void defineOptions()
    {
        addHostOption();
        addServerOption();

        // Only v, c and r have cases in parseOptions below.
        addOption(new ToolOption("version", 1, 'v', "<application-version>", null));
        addOption(new ToolOption("noactivation", 0, 'c', null, null));
        addOption(new ToolOption("norestart", 0, 'r', null, null));
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("system-name"));
        addArgument(new ToolArgument("app-name"));
    }

    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions( args );

        getopt=new Getopt("changearchive", opts, getShortOptionString(), getOptions());
        int c=0;

        while ((c = getopt.getopt()) != -1)
        {
            switch (c)
            {

            case 'v':
            {
                this.archiveChangeCommand.setVersion(getopt.getOptarg());
                break;
            }
            case 'c':
            {
                // -c and -r are negative switches, so each one turns its setting off; if they are
                // left out, no setter is called at all.
                this.archiveChangeCommand.setActivation(false);
                break;
            }
            case 'r':
            {
                this.archiveChangeCommand.setRestart(false);
                break;
            }
            default:
            {
                break;
            }
            }
        }
    }

    protected void parseArguments(String[] args)
    {
        // args[0] is the system name and args[1] the application name, in the order declared in
        // defineArguments.
        this.archiveChangeCommand.setSystemName(args[0]);
        this.archiveChangeCommand.setAppName(args[1]);
    }

}
