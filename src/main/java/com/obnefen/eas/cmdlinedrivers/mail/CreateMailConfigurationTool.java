/*
 * Fills a mail configuration creation command taken from the factory, which getManagementCommand
 * returns. A getopt loop reads an optional -description. Five positional arguments then set the
 * name, JNDI name, sender, user and host, in that order.
 */
package com.obnefen.eas.cmdlinedrivers.mail;

import com.obnefen.eas.api.tools.MailCreateConfigurationCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class CreateMailConfigurationTool extends AbstractToolSubCommand{

	protected MailCreateConfigurationCommand mailCreateConfigurationCommand = 
		(MailCreateConfigurationCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.MailCreateConfigurationCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return mailCreateConfigurationCommand;
	}

	@Override
	protected void defineOptions() {
		addHostOption();
		addServerOption();
		addOption(new ToolOption("description", 1, 'k', "<description>", null) );
	}

	@Override
	protected void parseOptions(final String[] args) {
		
		String[] opts = getOptions(args);
		this.getopt = new Getopt("createconfiguration", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		c = getopt.getopt();
		// The loop ends when getopt() returns -1; options other than 'k' match no case and pass
		// through without effect.
		while(c != -1) {
		
			switch(c) {
			
			case 'k':
				String description = getopt.getOptarg();
				// A missing value only logs a warning and leaves the description unset. The inner
				// break exits just the switch, so later options are still read.
				if(description == null) {
					log.warn("Missing argument for option -description - ignoring option");
					break;
				} else {
					mailCreateConfigurationCommand.setDescription(description);
				}
				break;
			}
		c = getopt.getopt();
		}
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("name"));
		addArgument(new ToolArgument("jndi-name"));
		addArgument(new ToolArgument("mail-from"));
		addArgument(new ToolArgument("mail-user"));
		addArgument(new ToolArgument("mail-host"));
	}

	@Override
	protected void parseArguments(final String[] args) {
		// Positions are fixed: 0 name, 1 JNDI name, 2 mail-from, 3 mail-user, 4 mail-host, the
		// same order as defineArguments. Fewer than five entries throws
		// ArrayIndexOutOfBoundsException.
		mailCreateConfigurationCommand.setName(args[0]);
		mailCreateConfigurationCommand.setJndiName(args[1]);
		mailCreateConfigurationCommand.setMailFrom(args[2]);
		mailCreateConfigurationCommand.setMailUser(args[3]);
		mailCreateConfigurationCommand.setMailHost(args[4]);
	}
	
}
