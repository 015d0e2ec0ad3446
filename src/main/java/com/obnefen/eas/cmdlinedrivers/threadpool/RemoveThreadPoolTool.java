/*
 * Builds the command-line subcommand that removes a thread pool by name. A ThreadPoolRemoveCommand
 * is fetched from DefaultToolCmdFactory in the constructor. The single positional argument is
 * copied into it as the name, and getManagementCommand returns that same object.
 */
package com.obnefen.eas.cmdlinedrivers.threadpool;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ThreadPoolRemoveCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

public class RemoveThreadPoolTool extends AbstractToolSubCommand
{
    protected ThreadPoolRemoveCommand tpRemoveCommand;
		
	public RemoveThreadPoolTool()
	{
		super();
		
		// Get the ThreadPoolRemoveCommand using the factory
		tpRemoveCommand = (ThreadPoolRemoveCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ThreadPoolRemoveCommand");		
	}
	
	protected ManagementCommand getManagementCommand()
	{
		return tpRemoveCommand;
	}
		
	protected void defineOptions()
	{
        // Only the shared server and host options are registered for this tool.
        addServerOption();
        addHostOption();
	}
	
	protected void defineArguments()
	{		
	    addArgument(new ToolArgument("name"));	
	}
	
	protected void parseArguments(String[] args)
	{
	    // args[0] is the pool name declared in defineArguments.
	    tpRemoveCommand.setName(args[0]);	    
	}
		
}
