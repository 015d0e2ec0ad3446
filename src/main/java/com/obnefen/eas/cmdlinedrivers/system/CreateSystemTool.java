/*
 * Builds a system-create command from the command line. defineOptions registers the shared server
 * and host options plus realm, inflate strategy, class loader isolation, auto-restart, monitoring
 * interval, run level and kernel. parseOptions maps each option letter to a setter on the one
 * command object. parseArguments takes the single positional system name. Most bad values are
 * logged and skipped, but an unknown isolation level ends the process.
 */
package com.obnefen.eas.cmdlinedrivers.system;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.SystemCreateCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.systemcontainer.ClassLoaderIsolationLevel;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class CreateSystemTool extends AbstractToolSubCommand {

    /**
     * This one instance is configured by both parse methods and returned by getManagementCommand.
     */
    protected SystemCreateCommand systemCreateCommand = (SystemCreateCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.SystemCreateCommand");


    protected ManagementCommand getManagementCommand() {
	return systemCreateCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addHostOption();

	addOption(new ToolOption("realm",
				 1,
				 'r',
				 "<security-realm>",
				 "If not specified the default security realm is used"));

	// The value is passed on as given; this class does not check it against LAZY or EAGER.
	addOption(new ToolOption("inflatestrategy",
				 1,
				 'y',
				 "<LAZY|EAGER>",
				 "If not specified default is LAZY"));

	addOption(new ToolOption("classloaderisolation",
				 1,
				 'i',
				 "<SYSTEM, ARCHIVE, APPLICATION, LIBRARY>",
				 "If not specified default is ARCHIVE"));

	// An argument count of 0 makes this a bare flag, given as -R, with no usage text or
	// description.
	addOption(new ToolOption("enableautorestart",
				 0,
				 'R',
				 null,
				 null));
	addOption(new ToolOption("monitoringinterval",
				 1,
				 'I',
				 "<interval>",
				 "Monitoring interval in seconds"));

	addOption(new ToolOption("runlevel",
				 1,
				 'U',
				 "<number>",
				 "The runlevel the system container is started in"));

	// Only a value equal to "true", ignoring case, turns this on; "-k yes" sets false.
	addOption(new ToolOption("kernel",
				 1,
				 'k',
				 "<true|false>",
				 "Configure as kernel container?"));
    }
 
    
    protected void defineArguments() {
	addArgument(new ToolArgument("system-name"));
    }
    
    protected void parseOptions(String[] args) {
	// get the options for this tool
	String[] opts = getOptions(args);
	getopt = new Getopt("realm", opts, getShortOptionString(), getOptions());
	int c=0;

	// Loop through and parse the options
	while ((c = getopt.getopt()) != -1) {
	    switch (c) 
		{ 
		case 'r':  // realm
		    systemCreateCommand.setSecurityRealm(getopt.getOptarg());
		    break;

		case 'y':  // inflatestrategy
		    systemCreateCommand.setVolumeInflateStrategy(getopt.getOptarg());
		    break;

		// The argument is read with parseInt, so "-i 2" is accepted here while a name such as "-i
		// ARCHIVE" goes to the catch.
		case 'i':  // classloaderisolation
		    try {
			int level = Integer.parseInt(getopt.getOptarg());
			// The result is thrown away; the call is there only as a check. The setter runs only
			// if name returns normally.
			ClassLoaderIsolationLevel.name(level);
			systemCreateCommand.setClassLoaderIsolationLevel(level);
		    }
		    catch (IllegalArgumentException e) {
			// NumberFormatException extends IllegalArgumentException, so this one handler covers
			// both text that is not a number and any IllegalArgumentException thrown by name.
			log.error("Unknown isolation level \""+getopt.getOptarg()+"\"");
			// An unknown isolation level is fatal
			System.exit(1);
		    }
		    
		    break;

		case 'R':
		    systemCreateCommand.setAutoRestart(true);
		    break;		    
		    
		// Passed on as the raw string; no number check happens here.
		case 'I':  // monitoringinterval
		    systemCreateCommand.setMonitoringInterval(getopt.getOptarg());
		    break;

		case 'k' :  // kernel
		    String val = getopt.getOptarg();
		    systemCreateCommand.setKernelContainer("true".equalsIgnoreCase(val));
		    break;

		case 'U':
		    String level = getopt.getOptarg();
		    
		    // If there is no argument, continue moves straight on to the next getopt call.
		    if (level == null) {
			log.warn("Missing argument for option -runlevel - ignoring option");
			continue;
		    }
		    
		    // This starts at -1 but is passed to the setter only after a successful parse, so "-U
		    // x" logs a warning and sets nothing.
		    int runLevel = -1;
		    try {
			runLevel = Integer.parseInt(level);
			systemCreateCommand.setContainerRunLevel(runLevel);
		    }
		    catch (NumberFormatException e) {
			log.warn("Argument for option -runlevel is not a number - ignoring option");
		    }
		}		    
	}
    }

    
    protected void parseArguments(String[] arguments) {
	// arguments[0] is the one "system-name" argument declared in defineArguments.
	systemCreateCommand.setSystemName(arguments[0]);
    }

}
