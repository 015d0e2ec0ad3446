/*
 * Fills the realm creation command from the command line with two options, -properties and
 * -description, and two positional arguments, realm name and realm class. All are set on one
 * command from the factory.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmCreateCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class CreateRealmTool extends AbstractToolSubCommand{
	

	protected RealmCreateCommand realmCreateCommand = (RealmCreateCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmCreateCommand");
	
	@Override 
	protected ManagementCommand getManagementCommand() {
		return realmCreateCommand;
	}

	@Override
	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("properties", 1, 'r', "<property-list>", null) );
		addOption(new ToolOption("description", 1, 'k', "<description>", null) );
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("realm-name"));
		addArgument(new ToolArgument("realm-class"));
	}

	@Override
	protected void parseOptions(final String[] args) {
		
		String[] opts = getOptions(args);
		this.getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		while((c = getopt.getopt()) != -1) {
			switch(c) {
			// In this tool 'r' stands for -properties, not for a realm name. The property list is
			// passed on as one raw string and is not parsed here.
			case 'r' :
				realmCreateCommand.setRealmProperties(getopt.getOptarg());
				break;
			case 'k' :
				String description = getopt.getOptarg();
				// A missing description logs a warning, and the inner break skips the setter while
				// the loop continues with later options.
				if(description == null) {
					log.warn("Missing argument for option -description - ignoring option");
					break;
				} else {
					realmCreateCommand.setDescription(description);
				}
				break;
			}
		}
		
	}

	@Override
	protected void parseArguments(final String[] args) {
		realmCreateCommand.setRealmName(args[0]);
		realmCreateCommand.setRealmClass(args[1]);
	}
}
