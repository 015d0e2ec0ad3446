/*
 * Drives the naming list command with only the host option and one path argument. Copying that
 * path from the first positional entry onto the factory's command is the only setting this tool
 * makes.
 */
package com.obnefen.eas.cmdlinedrivers.naming;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.NamingListCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class ListTool extends AbstractToolSubCommand {
	

	protected NamingListCommand namingListCommand = (NamingListCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.NamingListCommand"); 
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return namingListCommand;
	}

	@Override
	protected void defineOptions() {
		addHostOption();
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("path"));
	}

	@Override
	protected void parseArguments(final String[] args) {
		namingListCommand.setPath(args[0]);
	}

}
