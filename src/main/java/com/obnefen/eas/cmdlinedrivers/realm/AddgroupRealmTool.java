/*
 * Fills the realm add-group command from the command line. The -realm option names the realm and
 * the single positional argument names the group, both set on one command from the factory.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmAddgroupCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class AddgroupRealmTool extends AbstractToolSubCommand{

	protected RealmAddgroupCommand realmAddgroupCommand = (RealmAddgroupCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmAddgroupCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return realmAddgroupCommand;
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
		// Assigning and testing in the loop condition fetches each option once, and -1 ends the
		// loop. Any option other than 'r' is passed over by the switch.
		while((c = getopt.getopt()) != -1) {
			switch(c) {
			case 'r':
				// The option value is handed on as returned, with no check; a repeated -realm
				// calls setRealm again.
				realmAddgroupCommand.setRealm(getopt.getOptarg());
				break;
			}
		}
	}

	@Override
	protected void parseArguments(final String[] args) {
		realmAddgroupCommand.setGroup(args[0]);
	}
}
