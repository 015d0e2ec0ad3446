/*
 * Registers the single "client" sub-command, mapped to the fully qualified class name of
 * ClientManagementTool.
 */
package com.obnefen.eas.cmdlinedrivers.management;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "management" command group.
 */
public class ManagementTool extends AbstractToolGroupCommand
{

    protected static final String CLIENT_SUB_CMD = "client";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CLIENT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.management.ClientManagementTool");
    }

}
