/*
 * Subcommand that runs a client bundle through a ClientRunCommand. The constructor marks it as a
 * client command and fetches the command. Options turn off exit or allowexit and set a splash
 * image and an inflate directory. The positional arguments give the bundle, followed by arguments
 * that are passed through to the client. getManagementCommand returns the same ClientRunCommand
 * instance that the parse methods fill.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.api.tools.ClientRunCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class RunbundleClientTool extends AbstractToolSubCommand {

    protected ClientRunCommand clientRunCommand;

    public RunbundleClientTool() {
        // The inherited clientCommand flag is set before the command is fetched, so the object
        // carries it from construction on.
        this.clientCommand = true;
        clientRunCommand = (ClientRunCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClientRunCommand");
    }

    @Override
    protected void processOtherArguments(String[] otherArguments) {
    }

    @Override
    protected ManagementCommand getManagementCommand() {
        return clientRunCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        addOption(new ToolOption("noexit", 0, 'x', null, "Default is exit"));
        addOption(new ToolOption("noallowexit", 0, 'a', null, "Default is allowexit"));
        addOption(new ToolOption("splash", 1, 'S', "<splash-image-file>", null));
        addOption(new ToolOption("inflatedir", 1, 'i', "<inflate-directory>", null));
    }

    @Override
    protected void parseOptions(String[] args) {
        getOptions(args);
        getopt = new Getopt("runclient", args, getShortOptionString(), getOptions());
        int c = 0;
        c = getopt.getopt();
        while (c != -1) {
            switch (c) {
                // Both flags only switch behaviour off; when they are absent, the command keeps
                // whatever defaults it already has.
                case 'x':
                    clientRunCommand.setExit(false);
                    break;
                case 'a':
                    clientRunCommand.setAllowexit(false);
                    break;
                case 'S':
                    String splashFile = getopt.getOptarg();
                    // The option values are wrapped in File as given, with no check here that the
                    // path exists.
                    clientRunCommand.setSplash(new File(splashFile));
                    break;
                case 'i':
                    String inflateDir = getopt.getOptarg();
                    clientRunCommand.setInflateDir(new File(inflateDir));
                    break;
            }
            c = getopt.getopt();
        }
    }

    @Override
    protected void defineArguments() {
        addArgument(new ToolArgument("client-bundle"));
    }

    @Override
    protected void parseArguments(String[] args) {
        clientRunCommand.setClientBundle(args[0]);
        // Everything after the bundle goes to the client, so for args {bundle, a, b} the client
        // gets {a, b}. A lone bundle yields an empty array rather than null.
        if (args.length == 1) {
            clientRunCommand.setClientArgs(new String[0]);
        } else {
            String[] cargs = new String[args.length - 1];
            System.arraycopy(args, 1, cargs, 0, cargs.length);
            clientRunCommand.setClientArgs(cargs);
        }
    }

}
