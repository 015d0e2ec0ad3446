/*
 * Subcommand that lists clusters through a ClusterListCommand, using server and host options. Its
 * output handling prints the names under a header naming the domain the command reports.
 */
package com.obnefen.eas.cmdlinedrivers.cluster;

import com.obnefen.eas.api.tools.ClusterListCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class ListClusterTool extends AbstractToolSubCommand {

    protected ClusterListCommand clusterListCommand = (ClusterListCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ClusterListCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return clusterListCommand;
    }

    @Override
    protected void defineOptions() {
        addServerOption();
        addHostOption();
    }

    @Override
    protected void handleCommandOutput() {
        String[] clusterList = clusterListCommand.returnClusterList();
        // Null and empty both produce the no-clusters message, which still names the domain from
        // getDomainName.
        if ((clusterList == null) || (clusterList.length == 0)) {
            getStdOut().println("There are no clusters in domain: " + clusterListCommand.getDomainName());
        } else {
            getStdOut().println("Clusters in the " + clusterListCommand.getDomainName() + " domain:");
            for (int i = 0; i < clusterList.length; i++) {
                // Each cluster name is printed on its own line, indented by two spaces under the
                // header.
                getStdOut().println("  " + clusterList[i]);
            }
        }
    }

}
