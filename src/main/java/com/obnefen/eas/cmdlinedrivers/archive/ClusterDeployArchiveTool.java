/*
 * Command-line front end for deploying an archive or directory to a cluster. The constructor takes
 * an ArchiveClusterDeployCommand from DefaultToolCmdFactory. parseOptions maps each short option
 * letter to one of its setters, parseArguments supplies the cluster name and input path, and
 * getManagementCommand returns the same filled object. The option set matches the single-system
 * deploy tool except that it has no client-bundle switch and it takes a cluster name in place of a
 * system name.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveClusterDeployCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class ClusterDeployArchiveTool extends AbstractToolSubCommand
{

    /**
     * Holds all values parsed from the command line; assigned once in the constructor.
     */
    protected ArchiveClusterDeployCommand archiveClusterDeployCommand;

    public ClusterDeployArchiveTool()
    {
        this.archiveClusterDeployCommand = (ArchiveClusterDeployCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveClusterDeployCommand");
    }

    protected ManagementCommand getManagementCommand()
    {
        return this.archiveClusterDeployCommand;
    }

    protected void defineOptions()
    {
        addHostOption();
        addServerOption();

        addOption(new ToolOption("appname", 1, 'a', "<application-name>", null));
        addOption(new ToolOption("version", 1, 'v', "<application-version>", null));
        // The bracketed value shows the argument may be omitted; the 'i' case treats a missing
        // value as server.
        addOption(new ToolOption("inplace", 2, 'i', "[client|server|all]", "Inplace deploy archive (Default: server)"));
        addOption(new ToolOption("noactivation", 0, 'c', null, null));
        addOption(new ToolOption("norestart", 0, 'r', null, null));
        addOption(new ToolOption("noxmlvalidation", 0, 'x', null, null));
        addOption(new ToolOption("nojspcompilation", 0, 'j', null, null));
        addOption(new ToolOption("type", 1, 't', "<web|ejb|ear|rar|client>", null));
        addOption(new ToolOption("descriptor", 1, 'k', "<obnefen-app-conf.xml>", null));
        addOption(new ToolOption("bundledir", 1, 'b', "<bundle-dir>", null));
        addOption(new ToolOption("iiop", 0, 'I', null, null));
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("cluster-name"));
        addArgument(new ToolArgument("archive|directory"));
    }

    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions( args );

        // Every case letter below must be declared in defineOptions for Getopt to return it.
        getopt=new Getopt("clusterdeployarchive", opts, getShortOptionString(), getOptions());
        int c=0;

        while ((c = getopt.getopt()) != -1)
        {
            switch (c)
            {

            case 'a':
            {
                this.archiveClusterDeployCommand.setAppName(getopt.getOptarg());
                break;
            }
            case 'v':
            {
                this.archiveClusterDeployCommand.setVersion(getopt.getOptarg());
                break;
            }
            case 'i':
            {
                // A null value (option given without an argument) fails all three equalsIgnoreCase
                // tests and reaches the last branch. The first three branches only set flags, so
                // "-i client -i server" leaves both set.
                String arg = getopt.getOptarg();

                if ( "server".equalsIgnoreCase( arg ) )
                {
                    this.archiveClusterDeployCommand.setInplaceServer(true);
                }
                else if ( "client".equalsIgnoreCase( arg ) )
                {
                    this.archiveClusterDeployCommand.setInplaceClient(true);
                }
                else if ( "all".equalsIgnoreCase( arg ) )
                {
                    this.archiveClusterDeployCommand.setInplaceServer(true);
                    this.archiveClusterDeployCommand.setInplaceClient(true);
                }
                else
                {
                    // Unknown or missing values mean server only and clear any client flag set by
                    // an earlier -i.
                    this.archiveClusterDeployCommand.setInplaceServer(true);
                    this.archiveClusterDeployCommand.setInplaceClient(false);
                }

                break;
            }
            case 'c':
            {
                this.archiveClusterDeployCommand.setActivation(false);
                break;
            }
            case 'r':
            {
                this.archiveClusterDeployCommand.setRestart(false);
                break;
            }
            case 'x':
            {
                this.archiveClusterDeployCommand.setXmlValidation(false);
                break;
            }
            case 'j':
            {
                this.archiveClusterDeployCommand.setJspCompilation(false);
                break;
            }
            case 't':
            {
                this.archiveClusterDeployCommand.setType(getopt.getOptarg());
                break;
            }
            case 'k':
            {
                // The descriptor is passed on as a string, while bundledir below is wrapped in a
                // File.
                this.archiveClusterDeployCommand.setDescriptor(getopt.getOptarg());
                break;
            }
            case 'b':
            {
                this.archiveClusterDeployCommand.setBundleDir(new File(getopt.getOptarg()));
                break;
            }
            case 'I':
            {
                this.archiveClusterDeployCommand.setIiop(true);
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
        // args[0] is the cluster name and args[1] the archive or directory, following
        // defineArguments.
        this.archiveClusterDeployCommand.setClusterName(args[0]);
        this.archiveClusterDeployCommand.setInputArchive(new File(args[1]));
    }

}
