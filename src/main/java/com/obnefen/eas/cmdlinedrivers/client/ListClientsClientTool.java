/*
 * Subcommand that asks a ClientListClientsCommand for the connected application clients, using
 * server and host options. It overrides output handling to print a header and one formatted line
 * per client, or a notice when there are none.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.tools.ClientListClientsCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

import java.text.SimpleDateFormat;

public class ListClientsClientTool extends AbstractToolSubCommand {

    protected ClientListClientsCommand clientListClientsCommand = (ClientListClientsCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClientListClientsCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clientListClientsCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
    }

    @Override
    protected void handleCommandOutput() {
        ApplicationClientStat[] appClientStats = clientListClientsCommand.returnAppClientStats();
        // A null array and an empty array both lead to the notice, so the loop below never sees
        // null.
        if ((appClientStats == null) || (appClientStats.length == 0)) {
            getStdOut().println("There is no connected clients");
        } else {
            getStdOut().println("Connected clients:");
            for (int i = 0; i < appClientStats.length; i++) {
                // A fresh SimpleDateFormat is built for every line, and each client renders its
                // own times with it as day/month-year followed by 24-hour time.
                getStdOut().println("  " + appClientStats[i].toString(new SimpleDateFormat("dd/MM-yyyy, HH:mm:ss")));
            }
        }
    }

    
}
