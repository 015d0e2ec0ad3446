/*
 * Command-line front end for converting an archive. The ArchiveConvertCommand obtained in the
 * constructor receives an overwrite switch from parseOptions and the archive path from
 * parseArguments. getManagementCommand returns that object for the base class to use.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveConvertCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class ConvertArchiveTool extends AbstractToolSubCommand
{

    protected ArchiveConvertCommand archiveConvertCommand;

    public ConvertArchiveTool()
    {
        this.archiveConvertCommand = (ArchiveConvertCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveConvertCommand");
    }

    protected ManagementCommand getManagementCommand()
    {
        return this.archiveConvertCommand;
    }

    protected void defineOptions()
    {
        // The only option here; it takes no value.
        addOption(new ToolOption("overwrite", 0, 'o', null, null));
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("archive"));
    }

    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions( args );
        
        // Only 'o' is handled below; every other value Getopt returns is ignored.
        getopt=new Getopt("deployarchive", opts, getShortOptionString(), getOptions());
        int c=0;
        
        while ((c = getopt.getopt()) != -1)
        {
            switch (c)
            {
            case 'o':
            {
                // Overwrite is set only when -o appears; otherwise no setter is called and the
                // command keeps whatever value it already has.
                this.archiveConvertCommand.setOverwrite(true);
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
        // The single positional argument declared in defineArguments.
        this.archiveConvertCommand.setArchive(new File(args[0]));
    }

}
