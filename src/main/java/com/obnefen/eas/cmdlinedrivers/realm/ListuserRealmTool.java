/*
 * Lists the groups of one realm user through a RealmListuserCommand obtained from the tool
 * factory. The -r option sets the realm and the single positional argument gives the user. After
 * the command runs, handleCommandOutput prints the principal name, then one indented line per
 * group.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmListuserCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ListuserRealmTool extends AbstractToolSubCommand {

	/**
	 * The factory is looked up by the fully qualified interface name, and the cast throws
	 * ClassCastException during construction if it returns any other type.
	 */
	protected RealmListuserCommand realmListuserCommand = (RealmListuserCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmListuserCommand");

	protected ManagementCommand getManagementCommand() {
		return realmListuserCommand;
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
		// Each getopt() call yields one option character, and the loop ends when it returns -1;
		// characters other than 'r' pass through the switch without effect.
		while ((c = getopt.getopt()) != -1) {
		   switch(c) {
		   case 'r':
               realmListuserCommand.setRealm(getopt.getOptarg());
		   	   break;
		   }
		}
	}

	protected void parseArguments(String[] args) {
		// Needs at least one positional argument; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		realmListuserCommand.setUser(args[0]);
	}
	
	protected void handleCommandOutput() {
		GroupList groupList = realmListuserCommand.returnGroupList();
		
		// With no group list nothing is printed, not even the principal line.
		if (groupList == null) return;
		
		getStdOut().println(groupList.getPrincipalName() + ":");
		
		String[] groups = groupList.getGroups();
		// For principal "user1" in groups "admin" and "staff", the output is "user1:", then "
		// admin", then "  staff".
		for (int i = 0; i < groups.length; i++) {
			getStdOut().println("  " + groups[i]);
		}
	}


}
