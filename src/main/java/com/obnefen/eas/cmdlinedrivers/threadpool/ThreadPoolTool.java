/*
 * Registers the create and remove sub-commands of the threadpool group, each mapped by name to the
 * fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.threadpool;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "threadpool" command group.
 */
public class ThreadPoolTool extends AbstractToolGroupCommand
{

    protected static final String CREATE_SUB_CMD = "create";
    protected static final String REMOVE_SUB_CMD = "remove";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.threadpool.CreateThreadPoolTool");
        subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.threadpool.RemoveThreadPoolTool");
    }

}
