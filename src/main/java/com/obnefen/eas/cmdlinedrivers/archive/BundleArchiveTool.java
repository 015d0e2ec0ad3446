/*
 * Command-line front end for bundling an archive. The constructor fetches an ArchiveBundleCommand
 * from DefaultToolCmdFactory. The parse methods only copy user input into that object through its
 * setters, and getManagementCommand hands the same object to the base class. defineOptions and
 * defineArguments declare what is accepted; parseOptions walks the options with Getopt and maps
 * each short letter to a setter, and parseArguments takes the input and output archive paths. No
 * bundling happens in this class.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveBundleCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class BundleArchiveTool extends AbstractToolSubCommand
{
    /**
     * Collects every value parsed from the command line; set once in the constructor, before any
     * other method on the instance can run.
     */
    protected ArchiveBundleCommand archiveBundleCommand;

    public BundleArchiveTool()
    {
        // The cast throws ClassCastException if the factory returns some other type for this name.
        this.archiveBundleCommand = (ArchiveBundleCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ArchiveBundleCommand");
    }

    protected ManagementCommand getManagementCommand()
    {
        return this.archiveBundleCommand;
    }

    protected void defineOptions()
    {
        addOption(new ToolOption("add", 1, 'a', "<src-path>[,<dest-path>]", null));
        addOption(new ToolOption("type", 1, 't', "<web|ejb|ear|rar|client>", null));
        addOption(new ToolOption("bundledir", 1, 'b', "<bundle-dir>", null));
        addOption(new ToolOption("noxmlvalidation", 0, 'x', null, null));
        // The only option declared with 2 as its second value; the 'i' case below handles a value
        // that is left out.
        addOption(new ToolOption("inplace", 2, 'i', "client|server|all", "Inplace deploy archive (Default: server)" ));
        addOption(new ToolOption("nojspcompilation", 0, 'j', null, null));
        addOption(new ToolOption("descriptor", 1, 'k', "<obnefen-app-conf.xml>", null));
        addOption(new ToolOption("iiop", 0, 'g', null, null));
        addOption(new ToolOption("dumpxmldescriptors", 0, 'u', null, null));
        addLogOption();
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("input-archive"));
        addArgument(new ToolArgument("output-archive"));
    }

    protected void parseOptions(String[] args)
    {
        // The case letters below must match the short letters given to ToolOption in
        // defineOptions, or those options are never acted on.
        String[] opts = getOptions( args );

        getopt=new Getopt("startserver", opts, getShortOptionString(), getOptions());
        int c=0;

        // Getopt returns -1 once the options run out; any letter not listed falls to default and
        // is ignored.
        while ((c = getopt.getopt()) != -1)
        {
            switch (c)
            {
            case 'g':
            {
                this.archiveBundleCommand.setIiop(true);
                break;
            }
            case 't':
            {
                String bundleType = getopt.getOptarg();

                this.archiveBundleCommand.setType(bundleType);

                break;
            }
            case 'k':
            {
                String descriptorFile = getopt.getOptarg();

                this.archiveBundleCommand.setDescriptorFile(descriptorFile);

                break;
            }
            case 'u':
            {
                this.archiveBundleCommand.setDumpXmlDescriptors(true);

                break;
            }
            case 'x':
            {
                this.archiveBundleCommand.setXmlValidation(false);

                break;
            }
            case 'j':
            {
                this.archiveBundleCommand.setJspCompilation(false);

                break;
            }
            case 'i':
            {
                String arg = getopt.getOptarg();

                // equalsIgnoreCase accepts any letter case, and a null value compares false, so an
                // omitted value ends up in the last branch. Only the last branch clears a flag.
                // Repeated options therefore add up: "-i server -i client" leaves both flags set,
                // while "-i server -i foo" leaves server set and client cleared.
                if ( "server".equalsIgnoreCase( arg ) )
                {
                    this.archiveBundleCommand.setInplaceServer(true);
                }
                else if ( "client".equalsIgnoreCase( arg ) )
                {
                    this.archiveBundleCommand.setInplaceClient(true);
                }
                else if ( "all".equalsIgnoreCase( arg ) )
                {
                    this.archiveBundleCommand.setInplaceServer(true);
                    this.archiveBundleCommand.setInplaceClient(true);
                }
                else
                {
                    // Any other value, including none, means server only, as the option's help
                    // text states.
                    this.archiveBundleCommand.setInplaceServer(true);
                    this.archiveBundleCommand.setInplaceClient(false);
                }

                break;
            }

            case 'a':
            {
                String arg = getopt.getOptarg();
                // The value is split at the first comma. "lib/x.jar,WEB-INF/lib/x.jar" gives
                // source lib/x.jar and destination WEB-INF/lib/x.jar. With no comma, the file
                // keeps its own path as its destination, and a trailing comma gives an empty
                // destination path.
                int idx=arg.indexOf(",");
                File sourceFile = null;
                File destFile = null;


                if ( idx >= 0 )
                {
                    sourceFile = new File(arg.substring(0, idx));
                    destFile = new File(arg.substring(idx + 1, arg.length()));
                }
                else
                {
                    sourceFile = new File(arg);
                    destFile = sourceFile;
                }

                // A missing source file is only logged; the pair is still added and parsing goes
                // on.
                if (!sourceFile.exists()){
                    AbstractToolCommand.log.error( "Cannot find file to add: \"" + sourceFile + "\"" );
                }

                this.archiveBundleCommand.addBundleFile(sourceFile, destFile);

                break;
            }

            case 'b':
            {
                String bundleDir = getopt.getOptarg();

                this.archiveBundleCommand.setBundleDir(new File(bundleDir));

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
        // Positions follow the order in defineArguments: the input archive first, then the output
        // archive.
        this.archiveBundleCommand.setInputFile(new File(args[0]));
        this.archiveBundleCommand.setOutputFile(new File(args[1]));
    }

    /**
     * Marks bundle as not public; export and list return true.
     */
    public boolean isPublicCommand()
    {
        return false;
    }
}
