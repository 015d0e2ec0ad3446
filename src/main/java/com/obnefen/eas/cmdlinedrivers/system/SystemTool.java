/*
 * Groups the system-container tools under one command. It fills a map from each sub-command word
 * to the fully qualified name of the class that handles it. Names are given as strings, so
 * renaming or moving a tool class means updating the matching string here.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

public class SystemTool extends AbstractToolGroupCommand {

    // Sub  commands for this tool
    protected static final String CREATE_SUB_CMD = "create";
    /**
     * Each word is used as a map key, so every one must be unique; a repeated word would replace
     * the earlier entry.
     */
    protected static final String REMOVE_SUB_CMD = "remove";
    protected static final String START_SUB_CMD = "start";
    protected static final String STARTALL_SUB_CMD = "startall";
    protected static final String STOP_SUB_CMD = "stop";
    protected static final String RESTART_SUB_CMD = "restart";
    protected static final String LIST_SUB_CMD = "list";
    protected static final String SET_REALM_SUB_CMD = "setrealm";
  
    
    /**
     * Only fills in the given map, eight entries here; any later lookup or loading by class name
     * is left to the map's user.
     */
    protected void addSubCommands(Map subCommandMap) {
	subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.CreateSystemTool");
	subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.RemoveSystemTool");
	subCommandMap.put(START_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.StartSystemTool");
	subCommandMap.put(STARTALL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.StartAllSystemTool");
	subCommandMap.put(STOP_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.StopSystemTool");
	subCommandMap.put(RESTART_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.RestartSystemTool");
	subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.ListSystemTool");
	subCommandMap.put(SET_REALM_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.system.SetSystemRealmTool");
   }
	
}
