/*
 * Command-line front end for undeploying an application. The ArchiveUndeployCommand obtained in
 * the constructor receives the no-restart switch and an application version from parseOptions, and
 * the system and application names from parseArguments. getManagementCommand returns that same
 * object to the base class.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveUndeployCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class UndeployArchiveTool extends AbstractToolSubCommand {

    protected ArchiveUndeployCommand archiveUndeployCommand;

	public UndeployArchiveTool() {
		this.archiveUndeployCommand = (ArchiveUndeployCommand) DefaultToolCmdFactory
				.getToolCommand("com.obnefen.eas.api.tools.ArchiveUndeployCommand");
	}

	protected ManagementCommand getManagementCommand() {
		return this.archiveUndeployCommand;
	}

	protected void defineOptions() {
		addHostOption();
		addServerOption();

		addOption(new ToolOption("norestart", 0, 'r', null, null));
		// In this tool, 'x' takes the application version as its value; in the deploy and bundle
		// tools the same letter means no XML validation.
		addOption(new ToolOption("appversion", 1, 'x', "", null));
	}

	protected void defineArguments() {
		addArgument(new ToolArgument("system-name"));
		addArgument(new ToolArgument("app-name"));
	}

	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);

		getopt = new Getopt("undeployarchive", opts, getShortOptionString(), getOptions());
		int c = 0;

		while ((c = getopt.getopt()) != -1) {
			switch (c) {

			case 'r': {
				// -r turns restart off; if it is absent, no setter is called.
				this.archiveUndeployCommand.setRestart(false);
					break;
				}
			case 'x': {
				this.archiveUndeployCommand.setAppVersion(getopt.getOptarg());
				break;
			}
			default: {
					break;
				}
			}
		}
	}

	protected void parseArguments(String[] args) {
		this.archiveUndeployCommand.setSystemName(args[0]);
		// args[0] is the system name and args[1] the application name, in the order of
		// defineArguments.
		this.archiveUndeployCommand.setAppName(args[1]);
	}

}
