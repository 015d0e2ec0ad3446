package com.obnefen.eas.cmdlinedrivers;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.util.Log4jManagementCommandLog;
import com.obnefen.eas.util.ToolCommand;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * <p>Abstract base class for EAS management tool commands.</p>
 */
abstract public class AbstractToolCommand implements ToolCommand {
	
	// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	//  M E M B E R   V A R I A B L E S 
	// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	static protected Category log = null;
	/**
	 * Each entry is a "category:level" string from -log. They are applied once option parsing
	 * ends.
	 */
	protected List logConf = new ArrayList();
	/**
	 * Keyed by long option name, so adding an option with an existing name replaces the earlier
	 * one.
	 */
	protected Map options = new HashMap();
	protected List arguments = new ArrayList();
	protected boolean help = false;
	protected boolean man = false;
	protected String name;
	protected boolean validCommand = true;
	protected PrintWriter stdOut;
	protected PrintWriter stdErr;	
    protected Getopt getopt;
    /**
     * Counts the leading tokens taken by common options: one per option, plus one for its value.
     * getClientArguments skips this many tokens.
     */
    protected int optionLength;

    public AbstractToolCommand() {
    }
		
	// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	//  O V E R R I D E N   M E T H O D S
	// :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setStdOut(PrintWriter stdOut)
	{
	    this.stdOut = stdOut;
	}

	public PrintWriter getStdOut() {
	    return stdOut;
	}

	public void setStdErr(PrintWriter stdErr)
	{
	    this.stdErr = stdErr;
	}

	public PrintWriter getStdErr() {
	    return stdErr;
	}

	/**
	 * <p>Provides the common options for management tasks.
	 * Using the add<i>Xxx</i>Option methods defines 
	 * further options.
	 */
    protected void defineGlobalOptions() 
    {
    	// Registered before parsing because parseCommonOptions builds its Getopt from the options
    	// map.
    	addOption(new ToolOption("man", 0, 'm', null, "Gives a detailed description of the command"));
    	addOption(new ToolOption("help", 0, 'h', null, "Prints this screen"));
    	addOption(new ToolOption("vmargs", 1, 'f', "<Java VM argument>", null));
    	addOption(new ToolOption("define", 1, 'D', "<key=value>", null));
    	addOption(new ToolOption("domain", 1, 'd', "<domain-name>", "Defaults to the current domain"));
    	addOption(new ToolOption("debug", 0, 'e', null, null));

        // only add credential options if the command supports it.
        // The username and password options are offered only when the management command needs the
        // management EJB.
        if(requiresManagementEJB()){
            addUsernameOption();
            addPasswordOption();
        }
    }

    protected abstract ManagementCommand getManagementCommand();

    /**
     * Whether the management command needs the management EJB. Without a management command, it
     * is treated as not needed.
     */
    protected boolean requiresManagementEJB()
    {
        ManagementCommand mc = getManagementCommand();
        return mc != null && mc.requiresManagementEJB();
    }

	/**
	 * <p>Runs the command.
	 * <p>It includes four steps:
	 * <ol>
	 *  <li>Set up the data structures necessary for defining the 
	 *  command specific options and arguments.
	 *  <li>Parse the input.
	 *  <li>Validate. If validation fails, the command can chose either to 
	 *  throw an exception, or to set the command to invalid using the 
	 *  <tt>setValidCommand(false)</tt> method.
	 *  <li>Execute.
	 * </ol>
	 * </p>
	 */
	public void execute(String[] args, MBeanServer mBeanServer) throws Exception
	{
		String[] otherArguments;
        // Reset on every run so counts from an earlier execute do not carry over.
        optionLength = 0;

        if (getManagementCommand() != null) {
            // Set before setup and parsing, so option handling can already log through the
            // command. log stays null until initLog4j has been called.
            getManagementCommand().setManagementCommandLog(new Log4jManagementCommandLog(log)); 
        }

		// :::::::::: SETUP :::::::::::::::::::::::::
		defineGlobalOptions();
		defineOptions();
		defineArguments();
		
		// :::::::::: PARSE :::::::::::::::::::::::::
        if (this instanceof AbstractToolGroupCommand) {
        	// Group commands skip common option parsing. An empty argument list or a leading help
        	// flag prints the synopsis, and -man also prints the synopsis rather than a man page.
        	if(args.length == 0 || 
        			args[0].equalsIgnoreCase("-help") ||
        			args[0].equalsIgnoreCase("-h")) {
				printHelpPage();
				return;
        	} else if(
        			args[0].equalsIgnoreCase("-man") ||
        			args[0].equalsIgnoreCase("-m")){
				printHelpPage();
        		return;
        	}
        	
    	} else { 
            // Returns true when -help or -man was given. -man wins if both are present.
            if(parseCommonOptions(args)) {
                if(man) {
                    printManPage();
                } else {
	                printHelpPage();
                }
				return;
            }
        }
        parseOptions(args);
        	
		
		// parseCommonOptions uses its own local Getopt, so this field is set only when a
		// subclass's parseOptions assigns it.
		if (getopt != null) // non-subcommands have getopt set and have options
		{		
			
			otherArguments = getopt.getOtherArguments();
			
			processOtherArguments(otherArguments);
		}
    
   		if (this instanceof AbstractToolGroupCommand)
    		parseArguments(args);
    	else 
    		internalParseArguments(args);
		
		// Returning here also skips handleCommandOutput.
		if(!isValidCommand()) // maybe set to false while parsing
		{
            return;
        }
				
		// :::::::::: STATIC VALIDATION ::::::::::::
		if (getManagementCommand() != null) {
            preValidate();
			// When validate() returns false, execution is skipped, but handleCommandOutput still
			// runs below.
			if(getManagementCommand().validate())
            {
				executeCommand(mBeanServer); // validation succeeded
            }
		}
		// commands without a management command need no static validation
		else {
			executeCommand(mBeanServer);
		}
		
		// :::::::::: PRINT ::::::::::::::::::::::::

		handleCommandOutput();
	}
	
	/**
	 * Common method used to do last-minute adjustments to the ToolCommand, before validation.
     * Override as necessary.
     */
    protected void preValidate() {
    }
    	
	protected void processOtherArguments(String[] otherArguments) {
		
		for (int i=0; i<otherArguments.length; i++) {
			// Tokens left over are only logged, never rejected, so the command still runs.
			log.warn("Unrecognized token: "+otherArguments[i]);
		}
	}
	
	/** Prints the help page (synopsis). */
	protected void printHelpPage()
	{
		System.out.println("-----");
		System.out.println(getSynopsis());
		System.out.println("-----");
	}
	
	/** Prints the man page (detailed description). */
	protected void printManPage()
    {
    	ManPage manPage = new ManPage(this.getClass().getName(), requiresManagementEJB());
    	manPage.printManPage();
    }

	/**
	 * Used to set up command-specific options.  Should 
	 * be overridden by derived classes.
	 * This method is called by <tt>execute(String[], MBeanServer)</tt>
	 * before parsing.
	 */
	protected void defineOptions() { }

	/**
	 * Used to set up command-specific arguments.  Should be
	 * overridden by derived classes.  This method 
	 * is called by <tt>execute(String[], MBeanServer)</tt> before
	 * parsing.
	 */
	protected void defineArguments() { }

	/**
	 * Should be overridden by derived classes to parse 
	 * command line options.  The derived classes should
	 * be sure to use the <tt>Getopt</tt> class (using
	 * <tt>getShortOptionString()</tt> and <tt>getOptions()</tt>
	 * output) when parsing the input.
	 * <p>The common options are parsed by this class before
	 * this method is invoked.
	 */
	protected void parseOptions(String[] args) { }	

	/**
	 * Should be overridden by derived classes to set up
	 * data instances corresponding to command line arguments.
	 */
	protected void parseArguments(String[] args) { }
	
	/**
	 * Should be overridden by derived classes to parse (terminal) command line arguments.
	 * Called before static validation.
	 */
	protected void internalParseArguments(String[] args) {	}

	/**
	 * Should be overridden by derived classes to execute 
	 * the command (dynamic verification).
	 */
	protected void executeCommand(MBeanServer mBeanServer) throws Exception { }

	/**
	 * Called after execution.  Should (in derived classes) 
	 * print the output of command execution.
	 */
	protected void handleCommandOutput() { }	
	
	/** 
	 * Returns the "man page" style synopsis instead 
	 * of the man page itself.
	 */
	abstract public String getSynopsis();
		
	/**
	 * Returns a short syntax description of the command.
	 */
	abstract public String getSyntax();

	protected boolean parseCommonOptions(String[] args)
	{
		// A local Getopt that hides the field of the same name.
		Getopt getopt = new Getopt("commonoptions", args, getShortOptionString(), getOptions());
		int c = 0;
		
		parse:
		while ((c = getopt.getopt()) != -1)
		{					
			switch (c)
			{
                // Stops at the first unknown option. Options after it are not processed and not
                // counted in optionLength, but earlier -log entries are still applied below.
                case '?': 
                    // stop parsing at the first unknown option
                    break parse;
                    
                case 'h': 
					optionLength++;
					help = true; 		
                    break;
                    
				case 's':
					optionLength++;
					// A missing value still counts one token for the option itself. Example: "-s"
					// alone adds 1, while "-s srv1" adds 2.
					String serverName = getopt.getOptarg();
					if(serverName == null) {
						log.warn("Missing argument for option -server - ignoring option");
					}
					else {
						optionLength++;
						getManagementCommand().setServerName(serverName);
					}
					break;
					
				case 'd':
					optionLength++;
					String domainName = getopt.getOptarg();
					if(domainName == null) {
						log.warn("Missing argument for option -domain - ignoring option");
					}
					else {
						optionLength++;
						if (getManagementCommand() != null) {
							getManagementCommand().setDomainName(domainName);
						}
					}
					break;
				
				case 'u':
					optionLength++;
					String username = getopt.getOptarg();
					if(username == null) {
						log.warn("Missing argument for option -username - ignoring option");
					}
					else {
						optionLength++;
						getManagementCommand().setUsername(username);
						// Also stored as a system property, next to the management command.
						System.setProperty("obnefen.login", username);
					}
					break;
					
				case 'p':
					optionLength++;
					String password = getopt.getOptarg();
					if(password == null) {
						log.warn("Missing argument for option -password - ignoring option");
					}
					else {
						optionLength++;
						getManagementCommand().setPassword(password);
						System.setProperty("obnefen.password", password);
					}
					break;
					
				case 'H':
					optionLength++;
					String hostName = getopt.getOptarg();
					if(hostName == null) {
						log.warn("Missing argument for option -host - ignoring option");
					}
					else {
						optionLength++;
						getManagementCommand().setServerHost(hostName);
					}
					break;					
					
				case 'm':
					optionLength++;
					man = true;
					break;
					
				case 'l':
					optionLength++;
					String logOption = getopt.getOptarg();
					if(logOption == null) {
						log.warn("Missing argument for option -log - ignoring option");
					}
					else {
						optionLength++;
						// A value without a colon is counted but not applied.
						if(logOption.indexOf(":") == -1)log.warn("Argument for option -log must be on form <category:level> - ignoring option");
						else
							logConf.add(logOption);
					}
					break;
				
				case 'D':
					optionLength++;
					String definePair = getopt.getOptarg();
					//No definition specified
					if(definePair == null || definePair.length() == 0) {
						log.warn("Missing argument for option -define - ignoring option - " + definePair);
					}
					// define correctly specified
					else {
						optionLength++;
						// Splits at the first '=' only. "a=b=c" gives key "a" and value "b=c",
						// while "ab" gives one part and is ignored.
						String keyValue[] = definePair.split("=", 2);
						//Argument is on wrong format
						if(keyValue.length != 2) {
							log.warn("Unable to parse argument - ignoring option");
						}
						//Argument was on correct format
						else {
							System.setProperty(keyValue[0], keyValue[1]);
						}						
					}
				// 'D' falls through to here, and this case only breaks.
				case 'e':
					break;
				
				default:
					// Counts options defined by subclasses, so getClientArguments also skips them.
					optionLength++;
					//add one more option length if arg is specified
					if(getopt.getOptarg()!=null)
						optionLength++;
			}			
		}
		
		Iterator logConfItor = logConf.iterator();
		while(logConfItor.hasNext())
		{
			String arg = (String)logConfItor.next();
			int idx = arg.indexOf(":");
			// Splits at the first colon. "com.x:WARN" gives category "com.x" and level "WARN".
			String logCategory = arg.substring(0,idx);
			String logLevel =  arg.substring(idx+1);
            Category logCat = Category.getInstance(logCategory);
            logCat.setPriority(Priority.toPriority(logLevel));			
		}
		
		// Non-short-circuit or. Both flags are plain booleans already set.
		return help | man;
	}

	public void initLog4j()
	{
		// log is static, so this points the logger for every command at this class's category.
		log = Category.getInstance(getClass().getName());
	}
	/**
	 * Returns the short option string from the input
	 * <tt>ToolOption</tt> set.
	 */
	public String getShortOptionString()
	{
		HashSet usedShortOption = new HashSet();
		StringBuffer sb = new StringBuffer();
		
		for (Iterator it = options.values().iterator(); it.hasNext(); )
		{
			ToolOption element = (ToolOption) it.next();
			// Order follows the HashMap, not the sorted getOptions(). Example: help and domain
			// give "hd:" or "d:h".
			sb.append((char) element.getVal());
			
			Character val = new Character((char) element.getVal());
			if(usedShortOption.contains(val))
			{
				// A duplicate is only logged, and its character is still appended.
				log.warn("duplicate short option -"+val+" in "+getClass());
			}
			else
				usedShortOption.add(val);
			
			if (element.isParamRequired())
				sb.append(':');
		}
		
		return sb.toString();
	}
	
	
	public boolean isPublicCommand()
	{
		return true;
	}
	

	protected void addOption(ToolOption toolOption)
	{
		options.put(toolOption.getName(), toolOption);
	}
	
	protected void addHostOption() 
	{
		options.put("host", new ToolOption("host", 1, 'H', "<hostname[:port]>", "Default value is localhost:8070"));
	}
	
	protected void addLogOption() 
	{
		options.put("log", new ToolOption("log", 1, 'l', "<category:level>", null));
	}
	
	protected void addServerOption() 
	{
		options.put("server", new ToolOption("server", 1, 's', "<server-name>", "Default is standard server in current domain"));		
	}
	
	protected void addUsernameOption() 
	{
		options.put("username", new ToolOption("username", 1, 'u', "<username>", null));				
	}
	
	protected void addPasswordOption() 
	{
		options.put("password", new ToolOption("password", 1, 'p', "<password>", null));								
	}
	

	protected String[] getOptions(String[] args)
	{
      // The last arguments.size() tokens are treated as arguments and the rest as options.
      // Example: 5 tokens with 2 defined arguments gives the first 3.
      if (args.length < arguments.size()) 
      return new String[0];           

	  String[] opts = new String[args.length - arguments.size()];	
	  System.arraycopy(args, 0, opts, 0, args.length - arguments.size());
	  return opts;				
	}
	
	protected String[] getArguments(String[] args)
	{
		String[] tmpArgs = new String[arguments.size()];
		// Requires args.length >= arguments.size(). A shorter array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(args, args.length - arguments.size(), tmpArgs, 0, arguments.size());
		return tmpArgs;			
	}

	protected String[] getClientArguments(String[] args) {
		// Assumes the common options come before all other tokens. Example: "-d dom -h x" with
		// optionLength 3 gives ["x"].
		String[] tmpArgs = new String[args.length-optionLength];		
		System.arraycopy(args, optionLength, tmpArgs, 0, args.length-optionLength);
		return tmpArgs;
	}
	

	/**
	 * Returns an array of <tt>ToolOption</tt>s sorted in order 
	 * according to the name of the long option.
	 */
	protected ToolOption[] getOptions()
	{
		ToolOption[] toolOptions = (ToolOption[]) options.values().toArray(new ToolOption[0]);
		
		Arrays.sort(toolOptions, new Comparator()
		{
			public int compare(Object arg1, Object arg2)
			{
				ToolOption option1 = (ToolOption) arg1;
				ToolOption option2 = (ToolOption) arg2;
				// Sorted case-insensitively by long name, so help output has a stable order.
				return option1.getName().compareToIgnoreCase(option2.getName());
			}
		});
			
		return toolOptions;
	}

	
	public String getDescription()
	{
		return null;
	}
	
	public String getDocumentation()
	{
		return null;
	}
	
	public String getLogFile(String[] args){
		return null;
	}
	
	public boolean isValidCommand() {
		return validCommand;
	}

	public void setValidCommand(boolean validCommand) {
		this.validCommand = validCommand;
	}
}
