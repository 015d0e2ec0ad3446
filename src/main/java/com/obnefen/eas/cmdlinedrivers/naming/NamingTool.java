/*
 * Registers the single "list" sub-command, mapped to the fully qualified class name of ListTool.
 */
package com.obnefen.eas.cmdlinedrivers.naming;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "naming" command group.
 */
public class NamingTool extends AbstractToolGroupCommand
{

    protected static final String LIST_SUB_CMD = "list";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.naming.ListTool");
    }

}
