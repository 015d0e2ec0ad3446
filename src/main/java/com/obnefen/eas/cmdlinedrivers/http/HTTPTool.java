/*
 * Registers the createendpoint and removeendpoint sub-commands of the http group, each mapped by
 * name to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.http;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "http" command group.
 */
public class HTTPTool extends AbstractToolGroupCommand
{

    protected static final String CREATEENDPOINT_SUB_CMD = "createendpoint";
    protected static final String REMOVEENDPOINT_SUB_CMD = "removeendpoint";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATEENDPOINT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.http.CreateEndpointHTTPTool");
        subCommandMap.put(REMOVEENDPOINT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.http.RemoveEndpointHTTPTool");
    }

}
