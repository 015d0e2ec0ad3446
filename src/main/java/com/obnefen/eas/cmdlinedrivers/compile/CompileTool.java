/*
 * Registers the single "jspc" sub-command, mapped to the fully qualified class name of
 * JspcCompileTool.
 */
package com.obnefen.eas.cmdlinedrivers.compile;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "compile" command group.
 */
public class CompileTool extends AbstractToolGroupCommand
{

    protected static final String JSPC_SUB_CMD = "jspc";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(JSPC_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.compile.JspcCompileTool");
    }

}
