/*
 * Command-line front end for exporting an archive. The ArchiveExportCommand from the constructor
 * receives input and output file paths from parseArguments, and getManagementCommand returns it to
 * the base class. Only the log option is declared, and parseOptions stores nothing on the command.
 */
package com.obnefen.eas.cmdlinedrivers.archive;

import com.obnefen.eas.api.tools.ArchiveExportCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.util.Getopt;

import java.io.File;

public class ExportArchiveTool extends AbstractToolSubCommand {

	protected ArchiveExportCommand archiveExportCommand;

	public ExportArchiveTool() {
		this.archiveExportCommand = (ArchiveExportCommand) DefaultToolCmdFactory
				.getToolCommand("com.obnefen.eas.api.tools.ArchiveExportCommand");
	}

	protected ManagementCommand getManagementCommand() {
		return this.archiveExportCommand;
	}

	protected void defineOptions() {
		// Log is the only declared option; no setter for it is called in this class.
		addLogOption();
	}

	protected void defineArguments() {
		addArgument(new ToolArgument("input-archive"));
		addArgument(new ToolArgument("output-archive"));
	}

	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);

		// The loop below lets Getopt work through the options without acting on any letter.
		getopt = new Getopt("exportArchive", opts, getShortOptionString(), getOptions());
		int c = 0;

		// Options are only consumed; none of them is handled here.
		while ((c = getopt.getopt()) != -1) {
		}
	}

	/**
	 * args[0] is the input archive and args[1] the output archive, matching defineArguments.
	 */
	protected void parseArguments(String[] args) {
		this.archiveExportCommand.setInputFile(new File(args[0]));
		this.archiveExportCommand.setOutputFile(new File(args[1]));
	}

	/**
	 * Export is a public command, unlike bundle.
	 */
	public boolean isPublicCommand() {
		return true;
	}

}
