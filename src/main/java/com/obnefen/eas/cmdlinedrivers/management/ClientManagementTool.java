/*
 * Configures the client management command with host and log options and an -update-interval in
 * seconds. The interval is checked as a positive integer but passed on as a string. It falls back
 * to "2" when the value is below 1 or not a number.
 */
package com.obnefen.eas.cmdlinedrivers.management;

import com.obnefen.eas.api.tools.ManagementClientCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ClientManagementTool extends AbstractToolSubCommand {
	
	protected ManagementClientCommand managementClientCommand = (ManagementClientCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ManagementClientCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return managementClientCommand;
	}

	@Override
	protected void defineOptions() {
		addOption(new ToolOption("update-interval", 1, 'u', "<seconds>", "Default is 2") );
		addHostOption();
		addLogOption();
	}

	@Override
	protected void parseOptions(final String[] args) {
		String[] opts = getOptions(args);
		this.getopt = new Getopt("clientmanagement", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		c = getopt.getopt();
		while(c != -1) {
		
			switch(c) {
			
			case 'u':
				String updateInterval = getopt.getOptarg();
				// With no value, the break leaves the switch before setUpdateInterval, so no
				// interval is set for this occurrence.
				if(updateInterval == null) {
					log.warn("Missing argument for option -update-interval - ignoring option");
					break;
				} else {
					// The parsed int serves only the check, and the command gets the string. "5"
					// passes as "5", while "0", "-3" or "abc" are replaced by "2".
					int updateinterval = 2;
					try {
						updateinterval = Integer.parseInt(updateInterval);
						if(updateinterval < 1) {
							log.warn("update-interval must be > 0 seconds. Using the default value.");
							updateInterval = "2";
						}
					} catch (Exception e) {
						log.warn("Failed to convert update-interval argument to integer");
						updateInterval = "2";
					}
				}
				managementClientCommand.setUpdateInterval(updateInterval);
				break;
			}
			c = getopt.getopt();
		}
	}
}
