/*
 * Takes a user out of a group within a realm. The -r option picks the realm, and two positional
 * arguments, group then user, are copied onto a RealmRemovememberCommand from the tool factory.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmRemovememberCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * Tool to remove members from groups.
 */

public class RemovememberRealmTool extends AbstractToolSubCommand {

	protected RealmRemovememberCommand realmRemovememberCommand = (RealmRemovememberCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmRemovememberCommand");

	protected ManagementCommand getManagementCommand() {
		return realmRemovememberCommand;
	}

	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null));
	}

	protected void defineArguments() {
		// Declaration order matters: parseArguments reads index 0 as the group and index 1 as the
		// user.
		addArgument(new ToolArgument("group"));
		addArgument(new ToolArgument("realm-user"));
	}

	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());

		int c;
		// Ends when getopt returns -1; characters other than 'r' are ignored.
		while ((c = getopt.getopt()) != -1) {
		   switch(c) {
		   case 'r':
               realmRemovememberCommand.setRealm(getopt.getOptarg());
		   	   break;
		   }
		}
	}

	protected void parseArguments(String[] args) {
		realmRemovememberCommand.setGroup(args[0]);
		// Two arguments are required; with only one, args[1] throws ArrayIndexOutOfBoundsException
		// after the group has already been set on the command.
		realmRemovememberCommand.setUser(args[1]);
	}


}
