/*
 * Command-line front end for deploying an archive or directory to a named system. The constructor
 * takes an ArchiveDeployCommand from DefaultToolCmdFactory. parseOptions turns each short letter
 * into a setter call on it, and parseArguments supplies the system name and input path.
 * getManagementCommand returns that same object to the base class. Host and server options come
 * from base class helpers and have no case in parseOptions.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveDeployCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class DeployArchiveTool extends AbstractToolSubCommand
{

    /**
     * Receives every parsed value; assigned once in the constructor.
     */
    protected ArchiveDeployCommand archiveDeployCommand;

    public DeployArchiveTool()
    {
        this.archiveDeployCommand = (ArchiveDeployCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveDeployCommand");
    }

    protected ManagementCommand getManagementCommand()
    {
        return this.archiveDeployCommand;
    }

    protected void defineOptions()
    {
        addHostOption();
        addServerOption();

        addOption(new ToolOption("appname", 1, 'a', "<application-name>", null));
        addOption(new ToolOption("version", 1, 'v', "<application-version>", null));
        addOption(new ToolOption("inplace", 2, 'i', "client|server|all", "Inplace deploy archive (Default: server)"));
        addOption(new ToolOption("noactivation", 0, 'c', null, null));
        addOption(new ToolOption("norestart", 0, 'r', null, null));
        addOption(new ToolOption("noxmlvalidation", 0, 'x', null, null));
        addOption(new ToolOption("nojspcompilation", 0, 'j', null, null));
        addOption(new ToolOption("type", 1, 't', "<web|ejb|ear|rar|client>", null));
        addOption(new ToolOption("descriptor", 1, 'k', "<obnefen-app-conf.xml>", null));
        addOption(new ToolOption("bundledir", 1, 'b', "<bundle-dir>", null));
        // Capital B (no client bundle) and capital I (IIOP) keep apart from lowercase b (bundle
        // dir) and i (inplace).
        addOption(new ToolOption("noclientbundle", 0, 'B', null, null));
        addOption(new ToolOption("iiop", 0, 'I', null, null));
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("system-name"));
        addArgument(new ToolArgument("archive|directory"));
    }

    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions( args );

        // A letter handled below has no effect unless defineOptions declares it.
        getopt=new Getopt("deployarchive", opts, getShortOptionString(), getOptions());
        int c=0;

        while ((c = getopt.getopt()) != -1)
        {
            switch (c)
            {

            case 'a':
            {
                this.archiveDeployCommand.setAppName(getopt.getOptarg());
                break;
            }
            case 'v':
            {
                this.archiveDeployCommand.setVersion(getopt.getOptarg());
                break;
            }
            case 'i':
            {
                // An omitted value arrives as null, fails every equalsIgnoreCase test and goes to
                // the last branch. Only that branch clears a flag, so "-i client -i all" leaves
                // both flags set, while "-i all -i x" ends with client cleared.
                String arg = getopt.getOptarg();

                if ( "server".equalsIgnoreCase( arg ) )
                {
                    this.archiveDeployCommand.setInplaceServer(true);
                }
                else if ( "client".equalsIgnoreCase( arg ) )
                {
                    this.archiveDeployCommand.setInplaceClient(true);
                }
                else if ( "all".equalsIgnoreCase( arg ) )
                {
                    this.archiveDeployCommand.setInplaceServer(true);
                    this.archiveDeployCommand.setInplaceClient(true);
                }
                else
                {
                    // Any value other than server, client or all means server only, the default
                    // stated in the option's help text.
                    this.archiveDeployCommand.setInplaceServer(true);
                    this.archiveDeployCommand.setInplaceClient(false);
                }

                break;
            }
            case 'c':
            {
                this.archiveDeployCommand.setActivation(false);
                break;
            }
            case 'r':
            {
                this.archiveDeployCommand.setRestart(false);
                break;
            }
            case 'x':
            {
                this.archiveDeployCommand.setXmlValidation(false);
                break;
            }
            case 'j':
            {
                this.archiveDeployCommand.setJspCompilation(false);
                break;
            }
            case 't':
            {
                this.archiveDeployCommand.setType(getopt.getOptarg());
                break;
            }
            case 'k':
            {
                this.archiveDeployCommand.setDescriptor(getopt.getOptarg());
                break;
            }
            case 'b':
            {
                this.archiveDeployCommand.setBundleDir(new File(getopt.getOptarg()));
                break;
            }
            case 'B':
            {
                // -B is a negative switch: it turns off bundling into the client, and if it is
                // absent no setter is called.
                this.archiveDeployCommand.setBundleInClient(false);
                break;
            }
            case 'I':
            {
                this.archiveDeployCommand.setIiop(true);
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
        // args[0] is the system name and args[1] the archive or directory, as ordered in
        // defineArguments.
        this.archiveDeployCommand.setSystemName(args[0]);
        this.archiveDeployCommand.setInputArchive(new File(args[1]));
    }

}
