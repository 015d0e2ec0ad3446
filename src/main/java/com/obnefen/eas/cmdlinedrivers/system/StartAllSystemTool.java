package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemStartAllCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class StartAllSystemTool extends AbstractToolSubCommand {

    /**
     * The cast fails at construction with ClassCastException if the factory returns anything other
     * than a SystemStartAllCommand.
     */
    protected SystemStartAllCommand systemStartAllCommand = (SystemStartAllCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemStartAllCommand");


    protected ManagementCommand getManagementCommand() {
	return systemStartAllCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addHostOption();
    }

    /**
     * This sub-command takes no positional arguments, unlike start, which needs a system-name, so
     * both methods are empty on purpose.
     */
    protected void defineArguments() {
	// There is no arguments to define	
    }

    
    protected void parseArguments(String[] arguments) {
	// There is no arguments to parse
    }

}
