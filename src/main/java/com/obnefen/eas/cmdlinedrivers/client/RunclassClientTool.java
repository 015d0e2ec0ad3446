/*
 * Subcommand that runs a client by class name through a ClientRunCommand. It has the same exit
 * flags as the bundle runner but no splash or inflate options. It reports itself as not public
 * through isPublicCommand. The first positional argument is the class, and the rest are passed to
 * the client.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.api.tools.ClientRunCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class RunclassClientTool extends AbstractToolSubCommand {

    protected ClientRunCommand clientRunCommand;

    public RunclassClientTool() {
        this.clientCommand = true;
        clientRunCommand = (ClientRunCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClientRunCommand");
    }

    @Override
    protected ManagementCommand getManagementCommand() {
        return clientRunCommand;
    }

    @Override
    public boolean isPublicCommand() {
        return false;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        // noexit uses the short code x, as in the bundle runner (e is the global -debug).
        addOption(new ToolOption("noexit", 0, 'x', null, "Default is exit"));
        addOption(new ToolOption("noallowexit", 0, 'a', null, "Default is allowexit"));
    }

    @Override
    protected void parseOptions(String[] args) {
        String[] opts = getOptions(args);
        getopt = new Getopt("runclient", args, getShortOptionString(), getOptions());
        int c = 0;
        c = getopt.getopt();
        while (c != -1) {
            {
                switch (c) {
                    case 'x':
                        // optionLength is an inherited counter that goes up once per recognised
                        // flag, so -x -a raises it by two.
                        optionLength++;
                        clientRunCommand.setExit(false);
                        break;
                    case 'a':
                        optionLength++;
                        clientRunCommand.setAllowexit(false);
                        break;
                }
                c = getopt.getopt();
            }
        }
    }

    @Override
    protected void defineArguments() {
        addArgument(new ToolArgument("class"));
    }

    @Override
    protected void parseArguments(String[] args) {
        clientRunCommand.setClassName(args[0]);
        // For args {Main, x} the client gets {x}, and with only the class name it gets an empty
        // array instead of null.
        if (args.length > 1) {
            String[] clientArgs = new String[args.length - 1];
            System.arraycopy(args, 1, clientArgs, 0, clientArgs.length);
            clientRunCommand.setClientArgs(clientArgs);
        } else {
            clientRunCommand.setClientArgs(new String[0]);
        }
    }


}
