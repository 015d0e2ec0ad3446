/*
 * Registers the five sub-commands of the client group: two that run a client, from a bundle or
 * from a class, and three that list, message or stop running clients. Each name maps to its tool's
 * fully qualified class name.
 */
package com.obnefen.eas.cmdlinedrivers.client;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "client" command group: runs application clients and administers the running ones.
 */
public class ClientTool extends AbstractToolGroupCommand
{

    protected static final String RUNBUNDLE_SUB_CMD = "runbundle";
    protected static final String RUNCLASS_SUB_CMD = "runclass";
    protected static final String LISTCLIENTS_SUB_CMD = "listclients";
    protected static final String PUBLISHMESSAGE_SUB_CMD = "publishmessage";
    protected static final String STOPCLIENTS_SUB_CMD = "stopclients";

    /**
     * A second put with the same name would replace the first entry, so the constants must stay
     * distinct.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(RUNBUNDLE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.client.RunbundleClientTool");
        subCommandMap.put(RUNCLASS_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.client.RunclassClientTool");
        subCommandMap.put(LISTCLIENTS_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.client.ListClientsClientTool");
        subCommandMap.put(PUBLISHMESSAGE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.client.PublishMessageClientTool");
        subCommandMap.put(STOPCLIENTS_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.client.StopClientsClientTool");
    }

}
