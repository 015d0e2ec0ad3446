/*
 * Builds a system-start command. The shared server and host options are registered, and the single
 * positional system name is stored on the command object that getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemStartCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class StartSystemTool extends AbstractToolSubCommand {

    /**
     * Filled in by parseArguments and handed back by getManagementCommand.
     */
    protected SystemStartCommand systemStartCommand = (SystemStartCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemStartCommand");


    protected ManagementCommand getManagementCommand() {
	return systemStartCommand;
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
	// arguments[0] is the single declared "system-name" argument.
	systemStartCommand.setSystemName(arguments[0]);
    }

}
