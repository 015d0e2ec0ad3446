/*
 * Registers the create, list and remove sub-commands of the cluster group, each name mapped to the
 * fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.cluster;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "cluster" command group.
 */
public class ClusterTool extends AbstractToolGroupCommand
{

    protected static final String CREATE_SUB_CMD = "create";
    protected static final String LIST_SUB_CMD = "list";
    protected static final String REMOVE_SUB_CMD = "remove";

    /**
     * Class names are strings, so a renamed tool class is not caught when compiling.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.cluster.CreateClusterTool");
        subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.cluster.ListClusterTool");
        subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.cluster.RemoveClusterTool");
    }

}
