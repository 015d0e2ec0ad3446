/*
 * Asks for the list of system containers and prints it. handleCommandOutput reads the names from
 * the list command and writes one indented line per name, headed by the server name. A null or
 * empty result gets a single fixed message.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemListCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class ListSystemTool extends AbstractToolSubCommand {

    protected SystemListCommand systemListCommand = (SystemListCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemListCommand");


    protected ManagementCommand getManagementCommand() {
	return systemListCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addHostOption();
    }

    protected void handleCommandOutput() {
	// Read after the command has produced its result, from the same instance that
	// getManagementCommand returns.
	String[] systemList = systemListCommand.returnSystemList();
	
	// Null and a zero-length array are handled alike, so the header line is never printed without
	// any names under it.
	if (systemList == null || systemList.length == 0) {
	    getStdOut().println("There are no system containers in this server");
	    return;
	}
	
	getStdOut().println("System containers in the "+systemListCommand.getServerName()+" server:");
	for (int i=0; i<systemList.length; i++) {
	    getStdOut().println("  "+systemList[i]);
	}
	
    }

    
}
