/*
 * Registers the single "file" sub-command of this group, mapped to the fully qualified class name
 * of FileUnfuscateTool.
 */
package com.obnefen.eas.cmdlinedrivers.unfuscate;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "unfuscate" command group.
 */
public class UnfuscateTool extends AbstractToolGroupCommand
{

    protected static final String FILE_SUB_CMD = "file";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(FILE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.unfuscate.FileUnfuscateTool");
    }

}
