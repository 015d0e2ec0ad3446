/*
 * Subcommand that removes one named cluster through a ClusterRemoveCommand. It takes server and
 * host options and a single cluster-name argument.
 */
package com.obnefen.eas.cmdlinedrivers.cluster;

import com.obnefen.eas.api.tools.ClusterRemoveCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class RemoveClusterTool extends AbstractToolSubCommand {

    protected ClusterRemoveCommand clusterRemoveCommand = (ClusterRemoveCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClusterRemoveCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clusterRemoveCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
    }

    @Override
    protected void defineArguments() {
        addArgument(new ToolArgument("cluster-name"));
    }

    @Override
    protected void parseArguments(String[] args) {
        // Only the first argument is read, and the name is passed on with no check here that the
        // cluster exists.
        clusterRemoveCommand.setClusterName(args[0]);
    }

}
