/*
 * Updates a realm user through a RealmUpdateuserCommand from the tool factory. The user name and
 * password arrive as positional arguments, and the realm comes from the -r option.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmUpdateuserCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class UpdateuserRealmTool extends AbstractToolSubCommand {

	/**
	 * The cast throws ClassCastException during construction if the factory returns another type
	 * for this key.
	 */
	protected RealmUpdateuserCommand realmUpdateuserCommand = 
										(RealmUpdateuserCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmUpdateuserCommand");

	protected ManagementCommand getManagementCommand() {
		return realmUpdateuserCommand;
	}

	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null));
	}

	protected void defineArguments() {
		// The user must come before the password, because parseArguments reads them by position as
		// args[0] and args[1].
		addArgument(new ToolArgument("realm-user"));
		addArgument(new ToolArgument("realm-password"));
	}

	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());

		int c;
		while ((c = getopt.getopt()) != -1) {
		   switch(c) {
		   case 'r':
			   realmUpdateuserCommand.setRealm(getopt.getOptarg());
		   	   break;
		   }
		}
	}

	protected void parseArguments(String[] args) {
		realmUpdateuserCommand.setRealmUser(args[0]);
		// Both arguments are required; a missing password throws ArrayIndexOutOfBoundsException
		// after the user has already been set on the command.
		realmUpdateuserCommand.setRealmPassword(args[1]);
	}
}
