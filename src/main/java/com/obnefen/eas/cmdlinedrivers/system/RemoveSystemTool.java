/*
 * Builds a system-remove command. The shared server and host options are registered, and the one
 * required positional argument, the system name, is set on the command object that
 * getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemRemoveCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class RemoveSystemTool extends AbstractToolSubCommand {

    /**
     * Set up by parseArguments and handed back by getManagementCommand.
     */
    protected SystemRemoveCommand systemRemoveCommand = (SystemRemoveCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemRemoveCommand");


    protected ManagementCommand getManagementCommand() {
	return systemRemoveCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addHostOption();
    }
 
 
    protected void defineArguments() {
	addArgument(new ToolArgument("system-name"));
    }
 
  
    protected void parseArguments(String[] arguments) {
	// Uses the first element, the one declared "system-name" argument.
	systemRemoveCommand.setSystemName(arguments[0]);
    }

}
