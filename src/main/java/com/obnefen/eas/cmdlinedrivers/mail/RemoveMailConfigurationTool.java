/*
 * Drives the mail configuration removal command with host and server options and one name
 * argument. The name is the only value copied onto the command from the factory, since no option
 * parsing is overridden here.
 */
package com.obnefen.eas.cmdlinedrivers.mail;

import com.obnefen.eas.api.tools.MailRemoveConfigurationCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class RemoveMailConfigurationTool extends AbstractToolSubCommand {
	
	protected MailRemoveConfigurationCommand mailRemoveConfigurationCommand = (MailRemoveConfigurationCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.MailRemoveConfigurationCommand");

	@Override
	protected ManagementCommand getManagementCommand() {
		return mailRemoveConfigurationCommand;
	}

	@Override
	protected void defineOptions() {
		addHostOption();
		addServerOption();
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("name"));
	}

	@Override
	protected void parseArguments(final String[] args) {
		// Only args[0] is read; any further positional entries are ignored.
		mailRemoveConfigurationCommand.setName(args[0]);
	}
}
