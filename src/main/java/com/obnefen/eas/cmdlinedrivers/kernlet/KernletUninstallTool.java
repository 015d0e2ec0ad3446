/*
 * Drives the kernlet uninstall command with host and server options and one name argument. Because
 * parseOptions reads nothing, the name is the only value this tool sets on the command from the
 * factory.
 */
package com.obnefen.eas.cmdlinedrivers.kernlet;

import com.obnefen.eas.api.tools.KernletUninstallCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class KernletUninstallTool extends AbstractToolSubCommand {
	
	protected KernletUninstallCommand kernletUninstallCommand = (KernletUninstallCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.KernletUninstallCommand");
	
	protected ManagementCommand getManagementCommand() {
		return kernletUninstallCommand;
	}
	
	@Override
	protected void defineOptions() {
		addHostOption();
		addServerOption();
	}
	
	@Override
	protected void parseOptions(final String[] args) {}
	
	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("name"));
	}
	
	@Override
	protected void parseArguments(final String[] args) { kernletUninstallCommand.setKernletName(args[0]); }

}
