/*
 * Builds a system-restart command. The shared server and host options are registered, and the
 * single positional argument, the system name, is stored on the command object that
 * getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemRestartCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class RestartSystemTool extends AbstractToolSubCommand {

    /**
     * The same instance is filled in by parseArguments and handed back by getManagementCommand.
     */
    protected SystemRestartCommand systemRestartCommand = (SystemRestartCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemRestartCommand");


    protected ManagementCommand getManagementCommand() {
	return systemRestartCommand;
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
	// arguments[0] lines up with the single "system-name" argument.
	systemRestartCommand.setSystemName(arguments[0]);
    }


}
