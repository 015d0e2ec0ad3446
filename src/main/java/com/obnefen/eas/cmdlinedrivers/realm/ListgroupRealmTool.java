/*
 * Fills the realm list-group command from the command line with -realm and one group argument.
 * handleCommandOutput prints the single group list the command returns, in the same layout the
 * realm list tool uses.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmListgroupCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ListgroupRealmTool extends AbstractToolSubCommand{

	protected RealmListgroupCommand realmListgroupCommand = (RealmListgroupCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmListgroupCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return realmListgroupCommand;
	}

	@Override
	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null) );
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("group"));
	}

	@Override
	protected void parseOptions(final String[] args) {
		
		String[] opts = getOptions(args);
		this.getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		// Each pass fetches one option until getopt() returns -1; only 'r' is acted on.
		while((c = getopt.getopt()) != -1) {
			switch(c) {
			case 'r':
				realmListgroupCommand.setRealm(getopt.getOptarg());
				break;
			}
		}
	}

	@Override
	protected void parseArguments(final String[] args) {
		realmListgroupCommand.setGroup(args[0]);
	}
	
	@Override  
	protected void handleCommandOutput() {
		
		// A null result prints nothing. Otherwise the name is printed with a colon, then each
		// group on its own line after two spaces. For name staff with groups a and b the output is
		// "staff:", "  a", "  b".
		GroupList groupList = realmListgroupCommand.returnGroupList();
		if(groupList == null) { return; }
		
		this.getStdOut().println(groupList.getPrincipalName() + ":");
		String[] groups = groupList.getGroups();
		for(int i = 0; i < groups.length; i++) {
			this.getStdOut().println("  " + groups[i]);
		}
	}
}
