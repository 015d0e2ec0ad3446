/*
 * Builds the command-line subcommand that creates a thread pool. The constructor gets a
 * ThreadPoolCreateCommand from DefaultToolCmdFactory by interface name. The option and argument
 * hooks then write a description, a maximum thread count and a name into that one object.
 * getManagementCommand returns the same object, so the values it carries are the ones the parse
 * hooks stored.
 */
package com.obnefen.eas.cmdlinedrivers.threadpool;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ThreadPoolCreateCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.util.Properties;

public class CreateThreadPoolTool extends AbstractToolSubCommand
{
    /**
     * Single command instance that every parse hook writes into and getManagementCommand returns.
     */
    protected ThreadPoolCreateCommand tpCreateCommand;	
	
	public CreateThreadPoolTool()
	{
		super();
		
		// Get the ThreadPoolCreateCommand using the factory
		tpCreateCommand = (ThreadPoolCreateCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ThreadPoolCreateCommand");		
	}	
	
	protected ManagementCommand getManagementCommand()
	{
		return tpCreateCommand;
	}
	
	protected void defineOptions()
	{		

        addServerOption();
        addHostOption();
		
		// Description of the threadpool
		addOption(new ToolOption("description", 1, 'k', "<description>", null));
		addOption(new ToolOption("maxthreadcount", 1, 'M', "<number>", null));
		
	}
	
	protected void parseOptions(String[] args)
	{
	    String opts[] = getOptions(args);
	    // The parser works over the option array taken from args, with the short-option string and
	    // long-option table supplied by the base class.
	    getopt = new Getopt("createthreadpool",opts,getShortOptionString(), getOptions());
	    
	    int c = 0;
	    c = getopt.getopt();

	    Properties endpoints = new Properties();
	    while (c!=-1)
	    {
	        switch (c)
	        {
			    case 'M':
			        // A missing argument is logged and skipped so parsing continues. A non-numeric
			        // value such as "ten" is also logged and skipped, and no maximum is set. "8"
			        // becomes setMaxThreadCount(8). No range is enforced here, so "0" or "-3" is
			        // passed through as parsed.
			        String mtc = getopt.getOptarg();
			        if (mtc==null)
			        {
			         log.warn("Missing argument for option -maxthreadcount - ignoring option");
				     break;
			        }
			        //Try to parse Integer value
			        try
					{
			        	tpCreateCommand.setMaxThreadCount(Integer.parseInt(mtc));
					}
			        catch(NumberFormatException e)
					{
			        	log.warn("Argument for option -maxthreadcount is not a number - ignoring option");
					}
				    break;
			    case 'k':
			        String description = getopt.getOptarg();
			        if (description==null)
			        {
			         log.warn("Missing argument for option -description - ignoring option");
				     break;
			        }
			        // Each -k occurrence calls setDescription again with its own value.
			        tpCreateCommand.setDescription(description);
				    break;
			     default:
			        break;
	        }
	        // Fetch the next option code; the loop ends when getopt returns -1.
	        c = getopt.getopt();
	    }
	}

	protected void defineArguments()
	{
	    addArgument(new ToolArgument("name"));
	}
	
	protected void parseArguments(String[] args)
	{
        // args[0] is the pool name, the single positional argument declared in defineArguments.
        tpCreateCommand.setName(args[0]);
	}
}
