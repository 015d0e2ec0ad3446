/*
 * Lists the applications of a system. The constructor gets an ArchiveListCommand, and
 * parseArguments gives it the system name. After the command has run, handleCommandOutput prints
 * the names it returns. There is no parseOptions override here, so the inherited one is used.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveListCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class ListArchiveTool extends AbstractToolSubCommand {

	protected ArchiveListCommand archiveListCommand;

	public ListArchiveTool() {
		this.archiveListCommand = (ArchiveListCommand) DefaultToolCmdFactory
				.getToolCommand("com.obnefen.eas.api.tools.ArchiveListCommand");
	}

	protected ManagementCommand getManagementCommand() {
		return this.archiveListCommand;
	}

	protected void defineOptions() {
		// Server and host options come from base class helpers; this class reads neither of them.
		addServerOption();
		addHostOption();
	}

	protected void defineArguments() {
		addArgument(new ToolArgument("system-name"));
	}

	protected void parseArguments(String[] args) {
		// The single argument declared in defineArguments.
		this.archiveListCommand.setSystemName(args[0]);
	}

	/**
	 * Reads the list back from the same command object that parseArguments filled in, so it must
	 * be called after the command has produced its result.
	 */
	protected void handleCommandOutput() {
		String[] archiveList = this.archiveListCommand.returnArchiveList();

		// A null or empty list prints nothing at all, not even the heading.
		if ((archiveList == null) || (archiveList.length == 0)) {
			return;
		}
		// For system "prod" with apps a and b, this prints the heading naming prod, then "  a" and
		// "  b", each on its own line with a two-space indent.
		getStdOut().println("Applications in the " + this.archiveListCommand.getSystemName() + " system:");
		for (int i = 0; i < archiveList.length; i++) {
			getStdOut().println("  " + archiveList[i]);
		}
	}

	public boolean isPublicCommand() {
		return true;
	}

}
