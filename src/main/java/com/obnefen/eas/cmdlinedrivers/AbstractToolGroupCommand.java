/*
 * Runs a group command by handing off to one of its registered subcommands. execute first fills
 * subCommandMap through addSubCommands, then runs the base sequence. There is no management
 * command, so the base class skips static validation and calls executeCommand right after parsing.
 * parseArguments takes the first argument as the subcommand name, creates that class by reflection
 * and keeps the remaining arguments in toolArgs. executeCommand then runs the subcommand with
 * those arguments and logs any failure instead of rethrowing it.
 */
package com.obnefen.eas.cmdlinedrivers;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.util.ToolCommand;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;

abstract public class AbstractToolGroupCommand extends AbstractToolCommand
{	
	/**
	 * Maps each subcommand name to a fully qualified class name. getSynopsis and parseArguments
	 * look subcommands up here, and the map stays empty until execute calls addSubCommands.
	 */
	protected Map subCommandMap = new HashMap();
	protected String subCmdName;
	protected String[] toolArgs;
	protected ToolCommand subCmd;
    
    static String newline = System.getProperty("line.separator");

	/**
	 * This tool command does not use a management command.
	 */
    @Override
    protected ManagementCommand getManagementCommand() {
        return null;
    }

	/**
	 * Returns the help text for subcommands, formatted in a 
	 * "man page" synopsis style.
	 */
	public String getSynopsis() 
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("Usage:");
		sb.append(newline);
		String[] subcommands = getSubcommands();
		for (int i=0; i<subcommands.length; i++) {
			// Each public subcommand is created anew and its options and arguments are defined
			// before its syntax line is read. A name whose class can't be created yields null
			// after a printed message and is skipped.
			AbstractToolSubCommand toolCommand = (AbstractToolSubCommand) 
				AbstractToolGroupCommand.getToolSubCommand(subCommandMap, subcommands[i], this);
			
			if (toolCommand != null && toolCommand.isPublicCommand()) 
			{				
        		toolCommand.defineGlobalOptions();
        		toolCommand.defineOptions();
        		toolCommand.defineArguments();

				sb.append("  ");
				sb.append(toolCommand.getSyntax());
				sb.append(newline);
			}
		}
		
		return sb.toString();
	}
	
	protected String[] getSubcommands() {				
		String[] subcommands = (String[])subCommandMap.keySet().toArray(new String[0]);				

		// The sort ignores case, so for example "Deploy" comes before "list".
		Arrays.sort(subcommands, new Comparator() {
			public int compare(Object arg1, Object arg2) {
				String subcommand1 = (String) arg1;
				String subcommand2 = (String) arg2;
				return subcommand1.compareToIgnoreCase(subcommand2);
			}
		});		

		return subcommands;
	}
	
	/**
	 * The syntax is empty.
	 */
	public String getSyntax() 
	{
		return "";
	}
	
	public static ToolCommand getToolGroupCommand(Map commandMap, String toolname) throws IllegalArgumentException
	{
		// A name not in the map gives null, and Class.forName then throws. That failure, like a
		// class that is not an AbstractToolGroupCommand, surfaces as an IllegalArgumentException.
		String toolClass = (String) commandMap.get(toolname);
		try
		{
			Class cls = Class.forName(toolClass);
			AbstractToolGroupCommand toolInstance = (AbstractToolGroupCommand) cls.newInstance();
			toolInstance.setName(toolname);
			return toolInstance;

		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Command \"" + toolname + "\" not recognized.");
		}
	}

	public static ToolCommand getToolSubCommand(Map commandMap, String toolname, AbstractToolGroupCommand parentGroup)
	{
		// Unlike getToolGroupCommand, a failure here is printed and reported as null, so callers
		// must check the result.
		String toolClass = (String) commandMap.get(toolname);

		try
		{
			Class cls = Class.forName(toolClass);
			AbstractToolSubCommand toolInstance = (AbstractToolSubCommand) cls.newInstance();
			toolInstance.setName(toolname);
			toolInstance.setParentGroup(parentGroup);
			return toolInstance;
		}
		catch (Exception ex)
		{
			System.out.println("Could not instantiate tool command \"" + toolname + "\": " + ex);
		}

		return null;
	}
	
	public final void execute(String[] args, MBeanServer mBeanServer) throws Exception {

		// Subcommands must be registered before super.execute, because both the help text and
		// argument parsing read subCommandMap.
		addSubCommands(subCommandMap);
		super.execute(args, mBeanServer);		
	}
	
	/**
	 * Adds subcommands to this command group.
	 * Derived classes override this to register their subcommands.
	 */
	protected void addSubCommands(Map subCommandMap) {
	}
	
	public boolean requiresClientContainer()
	{
		return false;
	}
	
	/**
	 * The first argument is seen as the subcommand name, and
	 * this command is thereby validated dynamically through
	 * the <tt>ToolSubCommand</tt>.
	 */
	protected void parseArguments(String[] args) 
	{
		if (args==null || args.length==0)
		{
			log.error("No subcommand specified!");
			setValidCommand(false);
			return;
		}
		
		// For example, args {"list", "-v", "x"} gives subCmdName "list" and toolArgs {"-v", "x"}.
		subCmdName = args[0];
		toolArgs = new String[args.length-1];
		System.arraycopy(args, 1, toolArgs, 0, args.length-1);

		subCmd = getToolSubCommand(subCommandMap, subCmdName, this);

		// Marking the command invalid makes the base execute return before executeCommand, so
		// subCmd is never used there while null.
		if (subCmd==null) {
			System.out.println("Unknown subcommand: "+subCmdName);
			System.out.println(getSynopsis());
			setValidCommand(false);
			return;
		}
	}

	protected void executeCommand(MBeanServer mBeanServer) 
	{		
		subCmd.initLog4j();
		
		try {
			subCmd.execute(toolArgs, mBeanServer);
		}				
		catch (MBeanException ex) {
		    // The underlying exception's message is logged when there is one, checking getCause
		    // first and then getTargetException. The wrapper's own message is logged only when
		    // neither gives a cause.
		    Throwable cause = ex.getCause();
		    if (cause == null) {
                cause = ex.getTargetException();
			}
		
		    if (cause != null) {
		        log.error(cause.getMessage());
		    }
		    else {
                log.error(ex.getMessage());
		    }
		}
		catch (InstanceNotFoundException e) { 
			log.warn("The command could not be executed because the data supplied " +
					"for the command did not match anything on the server. Please " +
					"check the arguments and the environment variables " +
					"OBNEFEN_DOMAIN_NAME/OBNEFEN_SERVER_NAME and try again.");

		}
		catch (Exception ex) 
		{
			// Other failures are logged rather than propagated, so this method declares no checked
			// exceptions. The stack trace appears only at debug level.
			log.error(ex);
			if (log.isDebugEnabled()) {
				log.debug("Exception handling subcommand", ex);
			}
		}
	}

}
