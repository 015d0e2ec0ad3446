/*
 * Removes a whole security realm: the realm name, the only positional argument, is handed to a
 * RealmRemoveCommand from the tool factory, and only the server and host options are offered.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmRemoveCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * Tool to remove a realm
 */

public class RemoveRealmTool extends AbstractToolSubCommand {

	protected RealmRemoveCommand realmRemoveCommand = (RealmRemoveCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmRemoveCommand");

	protected ManagementCommand getManagementCommand() {
		return realmRemoveCommand;
	}

	protected void defineOptions() {
		addServerOption();
		addHostOption();
	}

	protected void defineArguments() {
		addArgument(new ToolArgument("realm-name"));
	}

	protected void parseArguments(String[] args) {
		// Only args[0] is read, so one argument must be present; an empty array throws
		// ArrayIndexOutOfBoundsException.
		realmRemoveCommand.setRealmName(args[0]);
	}
}
