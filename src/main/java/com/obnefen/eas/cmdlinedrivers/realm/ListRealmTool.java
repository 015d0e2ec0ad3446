/*
 * Sets the realm on the realm list command through -realm. handleCommandOutput then prints the
 * principal list that the command returns to the tool's standard output, each principal followed
 * by its groups.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmListCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ListRealmTool extends AbstractToolSubCommand {
	
	protected RealmListCommand realmListCommand = (RealmListCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmListCommand"); 

	@Override
	protected ManagementCommand getManagementCommand() {
		return realmListCommand;
	}

	@Override
	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null) );
	}

	@Override
	protected void parseOptions(final String[] args) {
		
		String[] opts = getOptions(args);
		this.getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		while((c = getopt.getopt()) != -1) {
			switch(c) {
			case 'r':
				realmListCommand.setRealm(getopt.getOptarg());
				break;
			}
		}
		
	}
	
	@Override
	protected void handleCommandOutput() {
		// A null list prints nothing. Otherwise each principal prints its name plus a colon, then
		// one line per group indented by two spaces. A principal ops in groups admin and dev
		// prints "ops:", "  admin", "  dev".
		GroupList[] groupList = realmListCommand.returnPrincipalList();
		if(groupList == null) { return; }
		
		for(int j = 0; j < groupList.length; j++ ) {
			this.getStdOut().println(groupList[j].getPrincipalName() + ":");
			String[] groups = groupList[j].getGroups();
			for(int i = 0; i < groups.length; i++) {
				this.getStdOut().println("  " + groups[i]);
			}
		}
	}

}
