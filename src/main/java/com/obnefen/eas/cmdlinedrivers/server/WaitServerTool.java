/*
 * Turns command-line arguments into a configured server-wait command. The command object comes
 * from the factory once, when the tool is built. defineOptions registers the shared server, log
 * and host options plus timeout and interval. parseOptions reads only the two numeric options and
 * passes them to that object. getManagementCommand hands the same object back, so any value set
 * during parsing stays on it.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerWaitCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class WaitServerTool extends AbstractToolSubCommand {

    /**
     * Looked up by its interface name and cast; a factory result of another type would fail here
     * with ClassCastException.
     */
    protected ServerWaitCommand serverWaitCommand = (ServerWaitCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerWaitCommand");

    protected ManagementCommand getManagementCommand() {
	return serverWaitCommand;
    }

    protected void defineOptions() {
	// define options for this tool
 	addServerOption();
 	addLogOption();
 	addHostOption();

        // Takes one argument, given as -t or --timeout; the letter must match the 't' case in
        // parseOptions.
        options.put("timeout", new ToolOption("timeout",
         				      1,
         				      't',
         				      "<timeout>",
         				      "Seconds to wait for server to start (default: 300s)"));

        options.put("interval", new ToolOption("interval",
         				      1,
         				      'i',
         				      "<interval>",
         				      "Milliseconds between checks (default: 500ms)"));
}

    protected void parseOptions(String[] args) {
	// get the options for this tool
	String[] opts = getOptions(args);
	// The short option string and long definitions come from defineOptions, so a letter registered
	// there but missing from the switch below is read and then skipped.
	getopt = new Getopt("waitserver", opts, getShortOptionString(), getOptions());
	int c=0;
	
	// Loop through and parse the options
	while ((c = getopt.getopt()) != -1) {
	    switch (c) 
		{  

		case 't' :  // timeout 

		    // There is no range check, so "-t 60" sets 60 and "-t -5" passes -5 on as is.
		    String timeout = getopt.getOptarg();
		    try {
			Integer val = Integer.valueOf(timeout);
			serverWaitCommand.setTimeout(val.intValue());
		    }
		    catch (NumberFormatException nfe) {
			// For "-t abc", valueOf throws and the command keeps whatever timeout it already had.
			log.warn("Argument for option -timeout must be an integer - ignoring option");
		    }
		    break;

		case 'i': // interval

		    String interval = getopt.getOptarg();
		    try {
			Integer val = Integer.valueOf(interval);
			serverWaitCommand.setInterval(val.intValue());
		    }
		    catch (NumberFormatException nfe) {
			// A bad interval is skipped the same way, leaving the interval the command had before.
			log.warn("Argument for option -interval must be an integer - ignoring option");
		    }
		    break;
		}
	}
    }

}
