/*
 * Registers install, reinstall, list and uninstall for kernlets. Reinstall leads to
 * KernletReinstallTool, a KernletInstallTool that sets the reinstall flag on its install command.
 */
package com.obnefen.eas.cmdlinedrivers.kernlet;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "kernlet" command group.
 */
public class KernletTool extends AbstractToolGroupCommand
{

    protected static final String INSTALL_SUB_CMD = "install";
    protected static final String REINSTALL_SUB_CMD = "reinstall";
    protected static final String LIST_SUB_CMD = "list";
    protected static final String UNINSTALL_SUB_CMD = "uninstall";

    /**
     * Each name maps to the fully qualified class name of its tool, given as a string.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(INSTALL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.kernlet.KernletInstallTool");
        subCommandMap.put(REINSTALL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.kernlet.KernletReinstallTool");
        subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.kernlet.KernletListTool");
        subCommandMap.put(UNINSTALL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.kernlet.KernletUninstallTool");
    }

}
