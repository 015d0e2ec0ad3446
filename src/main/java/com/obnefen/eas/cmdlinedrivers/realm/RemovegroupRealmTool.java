/*
 * Removes a group principal from a realm by filling a RealmRemoveprincipalCommand from the tool
 * factory: -r selects the realm and the single positional argument names the group.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmRemoveprincipalCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * Tool to remove groups from the realm.
 */

public class RemovegroupRealmTool extends AbstractToolSubCommand {

	/**
	 * Same factory key and command type as RemoveuserRealmTool; the two tools differ only in the
	 * label given to their argument.
	 */
	protected RealmRemoveprincipalCommand realmRemoveuserCommand = (RealmRemoveprincipalCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmRemoveprincipalCommand");

	protected ManagementCommand getManagementCommand() {
		return realmRemoveuserCommand;
	}

	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null));
	}

	protected void defineArguments() {
		addArgument(new ToolArgument("group"));
	}
	
	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());

		int c;
		// The loop runs until getopt returns -1; only 'r' changes the command.
		while ((c = getopt.getopt()) != -1) {
		   switch(c) {
		   case 'r':
               realmRemoveuserCommand.setRealm(getopt.getOptarg());
		   	   break;
		   }
		}
	}

	protected void parseArguments(String[] args) {
		// The group name goes through setUser, the same setter the user-removal tool uses for its
		// principal; an empty array throws ArrayIndexOutOfBoundsException.
		realmRemoveuserCommand.setUser(args[0]);
	}
}
