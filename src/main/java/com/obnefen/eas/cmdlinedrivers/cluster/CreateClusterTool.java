/*
 * Subcommand that creates a cluster through a ClusterCreateCommand. Two positional arguments name
 * the system and the new cluster. Options set a description and a replication level. After option
 * parsing the replication level is always set, and it stays 1 when the option is missing or
 * unparseable, with a warning logged in those cases.
 */
package com.obnefen.eas.cmdlinedrivers.cluster;

import com.obnefen.eas.api.tools.ClusterCreateCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class CreateClusterTool extends AbstractToolSubCommand {

    protected ClusterCreateCommand clusterCreateCommand = (ClusterCreateCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClusterCreateCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clusterCreateCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        addOption(new ToolOption("rep-level", 1, 'r', "<rep-level>", "Default is 1"));
        addOption(new ToolOption("description", 1, 'E', "<description>", null));
    }

    @Override
    protected void parseOptions(String[] args) {
        String[] opts = getOptions(args);
        getopt = new Getopt("createcluster", opts, getShortOptionString(), getOptions());
        int c = 0;
        c = getopt.getopt();
        // The default is held here so that the setter after the loop runs even if r never appears.
        Integer repLevel = new Integer("1");
        while (c != -1) {
            switch (c) {
                case 'E':
                    String description = getopt.getOptarg();
                    // A null description is only logged and is never set on the command.
                    if (description == null) {
                        AbstractToolCommand.log.warn("Missing argument for option -rep-level - using default 1");
                    } else {
                        clusterCreateCommand.setDescription(description);
                    }
                    break;
                case 'r':
                    String repLevelStr = getopt.getOptarg();
                    if (repLevelStr == null) {
                        AbstractToolCommand.log.warn("Missing argument for option -rep-level - using default 1");
                    } else {
                        try {
                            // A non-numeric value such as "two" keeps the previous value and logs
                            // a warning instead of failing. Zero or negative numbers are accepted
                            // as given.
                            repLevel = new Integer(repLevelStr);
                        } catch (NumberFormatException e) {
                            AbstractToolCommand.log.warn("Invalid argument for option -rep-level - using default 1");
                        }
                    }
                    break;
            }
            c = getopt.getopt();
        }
        // This is called once after the loop, so the last valid -r wins: -r 2 -r 3 gives 3.
        clusterCreateCommand.setReplicationLevel(repLevel);
    }

    @Override
    protected void defineArguments() {
        addArgument(new ToolArgument("system-name"));
        addArgument(new ToolArgument("cluster-name"));
    }

    @Override
    protected void parseArguments(String[] args) {
        // Order matters: args[0] is the system name and args[1] the cluster name, in the order
        // defineArguments declares them.
        clusterCreateCommand.setSystemName(args[0]);
        clusterCreateCommand.setClusterName(args[1]);
    }

}
