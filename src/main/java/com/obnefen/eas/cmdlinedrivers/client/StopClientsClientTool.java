/*
 * Subcommand that stops connected clients through a ClientStopClientsCommand. It takes server and
 * host options and an optional comma-separated receivers option.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.api.tools.ClientStopClientsCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class StopClientsClientTool extends AbstractToolSubCommand {

    protected ClientStopClientsCommand clientStopClientCommand = (ClientStopClientsCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClientStopClientsCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clientStopClientCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        addOption(new ToolOption("receivers", 1, 'r', "<message-receivers>", "Comma separated list"));
    }

    @Override
    protected void parseOptions(String[] args) {
        String[] opts = getOptions(args);
        // Getopt receives the options extracted by getOptions rather than the whole args array.
        getopt = new Getopt("stopclient", opts, getShortOptionString(), getOptions());
        int c = 0;
        c = getopt.getopt();
        while (c != -1) {
            // Only r is matched, and the receivers string is handed to the command unsplit, so the
            // commas reach it as part of one value.
            switch (c) {
                case 'r':
                    String receivers = getopt.getOptarg();
                    clientStopClientCommand.setReceivers(receivers);
                    break;
            }
            c = getopt.getopt();
        }
    }

}
