/*
 * Builds the unfuscatefile subcommand. The constructor takes an UnfuscateFileCommand from
 * DefaultToolCmdFactory. parseOptions stores the -p/--map value on it, and parseArguments stores
 * the input and output file names in the order they were declared. getManagementCommand hands back
 * that same populated object.
 */
package com.obnefen.eas.cmdlinedrivers.unfuscate;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.UnfuscateFileCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class FileUnfuscateTool extends AbstractToolSubCommand
{
	protected UnfuscateFileCommand unfuscateFileCommand;

	public FileUnfuscateTool()
	{	
		super();
		
		// Get unfuscate command from default implementation of the factory
		unfuscateFileCommand = (UnfuscateFileCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.UnfuscateFileCommand");
	}	
	
	public ManagementCommand getManagementCommand() 
	{		
		return unfuscateFileCommand;
	}

	protected void defineOptions() 
	{
		addOption(new ToolOption("map", 1, 'p', "<obfuscate-map>", 
			null));
	}

	protected void parseOptions(String[] args) 
	{
		String opts[] = getOptions(args);
		// The parser is built over the option array taken from args, using the short-option string
		// and long-option table from the base class.
		Getopt getopt = new Getopt("unfuscatefile",opts,getShortOptionString(), getOptions());
		int c = 0;
	    c = getopt.getopt();
		while (c!=-1)
		{
			switch (c)
			{				
				case 'p':
					String map = getopt.getOptarg();
					// A missing map value is logged and skipped, so no map is set for that
					// occurrence. Each -p with a value calls setMap again.
					if (map==null)
					{
						log.warn("Missing argument for option -map - ignoring option");
						break;
					}
					unfuscateFileCommand.setMap(map);
									
					break;				
				default:
					break;
			}
			// Fetch the next option code; the loop stops when getopt returns -1.
			c = getopt.getopt();
		}
	}

	protected void defineArguments() 
	{		
		addArgument(new ToolArgument("inputfile"));
		addArgument(new ToolArgument("outputfile"));
	}

	protected void parseArguments(String[] args) 
	{
		// Positions follow defineArguments: args[0] is the input file and args[1] the output file.
		// Both are passed on as plain strings without any check that they exist.
		unfuscateFileCommand.setInputFile(args[0]);
		unfuscateFileCommand.setOutputFile(args[1]);
	}

}
