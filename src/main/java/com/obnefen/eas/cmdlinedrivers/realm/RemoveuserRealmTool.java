/*
 * Removes a user principal from a realm: -r sets the realm on a RealmRemoveprincipalCommand and
 * the single positional argument supplies the user name.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmRemoveprincipalCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class RemoveuserRealmTool extends AbstractToolSubCommand {

	/**
	 * Same factory key and command type as RemovegroupRealmTool; here the argument is labelled
	 * realm-user.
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
		addArgument(new ToolArgument("realm-user"));
	}
	
	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());

		int c;
		while ((c = getopt.getopt()) != -1) {
		   switch(c) {
		   case 'r':
               realmRemoveuserCommand.setRealm(getopt.getOptarg());
		   	   break;
		   }
		}
	}

	protected void parseArguments(String[] args) {
		// Only args[0] is read, so extra arguments have no effect here, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		realmRemoveuserCommand.setUser(args[0]);
	}


}
