/*
 * Registers the archive sub-commands: addSubCommands fills the map it is given, keyed by
 * sub-command word, with the fully qualified name of the handler class for each word. The map is
 * passed in by AbstractToolGroupCommand, which owns it. The values are plain strings, so a handler
 * class that is renamed or moved is not caught at compile time.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

public class ArchiveTool extends AbstractToolGroupCommand
{

    /**
     * Sub-command words used as map keys below; if two constants held the same word, the later put
     * would replace the earlier handler.
     */
    protected static final String BUNDLE_SUB_CMD = "bundle";
    protected static final String DEPLOY_SUB_CMD = "deploy";
    /**
     * The word users give is "update", even though the constant and its handler class are named
     * for change.
     */
    protected static final String CHANGE_SUB_CMD = "update";
    protected static final String CLUSTERDEPLOY_SUB_CMD = "clusterdeploy";
    protected static final String UNDEPLOY_SUB_CMD = "undeploy";
    protected static final String CONVERT_SUB_CMD = "convert";
    protected static final String EXPORT_SUB_CMD = "export";
    protected static final String LIST_SUB_CMD = "list";

    /**
     * Raw Map: keys and values are both String here, but the compiler does not check that.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(BUNDLE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.BundleArchiveTool");
        subCommandMap.put(DEPLOY_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.DeployArchiveTool");
        subCommandMap.put(CHANGE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ChangeArchiveTool");
        subCommandMap.put(CLUSTERDEPLOY_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ClusterDeployArchiveTool");
        subCommandMap.put(UNDEPLOY_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.UndeployArchiveTool");
        subCommandMap.put(CONVERT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ConvertArchiveTool");
        subCommandMap.put(EXPORT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ExportArchiveTool");
        subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.archive.ListArchiveTool");
    }

}
