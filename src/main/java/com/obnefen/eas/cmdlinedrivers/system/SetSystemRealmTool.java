/*
 * Sets the security realm of one system container. Two positional arguments are declared, system
 * name and realm name, and parseArguments copies them by position onto the command object.
 * getManagementCommand returns that same object.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemSetRealmCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class SetSystemRealmTool extends AbstractToolSubCommand {

    protected SystemSetRealmCommand systemSetRealmCommand = (SystemSetRealmCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemSetRealmCommand");


    protected ManagementCommand getManagementCommand() {
	return systemSetRealmCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addHostOption();
    }
 
    protected void defineArguments() {
	addArgument(new ToolArgument("system-name"));
	// Declaration order sets position, so a realm name comes second on the command line.
	addArgument(new ToolArgument("realm-name"));
    }
 
    protected void parseArguments(String[] arguments) {
	// Indexes 0 and 1 follow the order in defineArguments; changing that order means changing
	// these too.
	systemSetRealmCommand.setSystemName(arguments[0]);
	systemSetRealmCommand.setRealm(arguments[1]);
    }

}
