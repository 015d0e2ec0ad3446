/*
 * Fills the realm add-user command from the command line. -realm picks the realm and two
 * positional arguments give the user name and password. All are set on one factory command, which
 * getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.RealmAdduserCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class AdduserRealmTool extends AbstractToolSubCommand{

	protected RealmAdduserCommand realmAdduserCommand = (RealmAdduserCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.RealmAdduserCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return realmAdduserCommand;
	}

	@Override
	protected void defineOptions() {
		addServerOption();
		addHostOption();
		addOption(new ToolOption("realm", 1, 'r', "<security-realm>", null) );
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("realm-user"));
		addArgument(new ToolArgument("realm-password"));
	}

	@Override
	protected void parseOptions(final String[] args) {
		
		String[] opts = getOptions(args);
		this.getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		// Each pass fetches one option until getopt() returns -1; only 'r' is acted on, and other
		// options fall through the switch.
		while((c = getopt.getopt()) != -1) {
			switch(c) {
			case 'r':
				realmAdduserCommand.setRealm(getopt.getOptarg());
				break;
			}
		}
	}

	@Override
	protected void parseArguments(final String[] args) {
		// User comes from position 0 and password from position 1, the order declared in
		// defineArguments. Fewer than two entries throws ArrayIndexOutOfBoundsException.
		realmAdduserCommand.setRealmUser(args[0]);
		realmAdduserCommand.setRealmPassword(args[1]);
	}
}
