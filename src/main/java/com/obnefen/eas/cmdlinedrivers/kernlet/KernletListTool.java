/*
 * Drives the kernlet list command. It declares only the host and server options, reads no options
 * or arguments, and sets nothing on the command.
 */
package com.obnefen.eas.cmdlinedrivers.kernlet;

import com.obnefen.eas.api.tools.KernletListCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class KernletListTool extends AbstractToolSubCommand {
	
	/**
	 * Looked up by class name in the factory when the tool is created; the cast throws
	 * ClassCastException if another type comes back.
	 */
	protected KernletListCommand kernletListCommand = (KernletListCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.KernletListCommand"); 
	
	protected ManagementCommand getManagementCommand() {
		return kernletListCommand;
	}

	@Override
	protected void defineOptions() {
		
		addHostOption();
		addServerOption();
		
	}
	@Override
	protected void defineArguments() {
	
	}

	@Override
	protected void parseArguments(String[] args) {
	
	}

	@Override
	protected void parseOptions(String[] args) {
		
	}

}
