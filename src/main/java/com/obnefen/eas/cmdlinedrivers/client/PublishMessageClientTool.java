/*
 * Subcommand that publishes a message to clients through a ClientPublishMessageCommand. The
 * options set the body and a comma-separated receiver list, and the single positional argument
 * sets the subject. getManagementCommand returns the same command object that the parse methods
 * fill.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.api.tools.ClientPublishMessageCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class PublishMessageClientTool extends AbstractToolSubCommand {

    protected ClientPublishMessageCommand clientPublishMessageCommand = (ClientPublishMessageCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClientPublishMessageCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clientPublishMessageCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        addOption(new ToolOption("body", 1, 'b', "<message-body>", null));
        addOption(new ToolOption("receivers", 1, 'r', "<message-receivers>", "Comma separated list"));
    }

    @Override
    protected void parseOptions(String[] args) {
        // Getopt is fed only the option part of args, as returned by getOptions, and its short
        // letters come from the options declared in defineOptions.
        String[] opts = getOptions(args);
        getopt = new Getopt("publishmessage", opts, getShortOptionString(), getOptions());
        int c = 0;
        c = getopt.getopt();
        while (c != -1) {
            // Only b and r are matched here, and any other option code falls through without
            // effect in this loop.
            switch (c) {
                case 'b':
                    String body = getopt.getOptarg();
                    clientPublishMessageCommand.setBody(body);
                    break;
                case 'r':
                    String receivers = getopt.getOptarg();
                    clientPublishMessageCommand.setReceivers(receivers);
                    break;
            }
            c = getopt.getopt();
        }
    }

    @Override
    protected void defineArguments() {
        addArgument(new ToolArgument("subject"));
    }

    @Override
    protected void parseArguments(String[] args) {
        // This reads args[0] and so needs at least one positional argument, matching the single
        // subject argument declared above.
        clientPublishMessageCommand.setSubject(args[0]);
    }

}
