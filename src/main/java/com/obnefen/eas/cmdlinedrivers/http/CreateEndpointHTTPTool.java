/*
 * Turns a create-endpoint command line into settings on an HTTPCreateEndpointCommand from
 * DefaultToolCmdFactory, which getManagementCommand hands back to the base class. defineOptions
 * registers the server and host options, the value options and three flags, and defineArguments
 * registers one positional name. parseOptions copies each recognised option into the command and
 * parseArguments sets the name, so both write into the same field-initialized object.
 */
package com.obnefen.eas.cmdlinedrivers.http;

import com.obnefen.eas.api.tools.HTTPCreateEndpointCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class CreateEndpointHTTPTool extends AbstractToolSubCommand {
    /**
     * Create endpoint command object.
     */
    protected HTTPCreateEndpointCommand httpCreateEndpointCommand = (HTTPCreateEndpointCommand) DefaultToolCmdFactory.getToolCommand(HTTPCreateEndpointCommand.class
            .getName());

    /**
     * Return the create endpoint command object.
     * 
     * @return the create endpoint command object
     */
    protected ManagementCommand getManagementCommand() {
        return httpCreateEndpointCommand;
    }

    /**
     * Define the options the command supports.
     */
    protected void defineOptions() {
        addServerOption();
        addHostOption();
        addOption(new ToolOption("description", 1, 'k', "<description>", null));
        // The three flags with 0 in the second field can each move a setting only one way: -U and
        // -P pass false to their setters, -o passes true, and none of their cases reads an
        // argument.
        addOption(new ToolOption("disablehttp", 0, 'U', null, "HTTP support is enabled by default"));
        addOption(new ToolOption("disablehttps", 0, 'P', null, "HTTPS support is enabled by default"));
        addOption(new ToolOption("enableajp", 0, 'o', null, "AJP support is disabled by default"));
        addOption(new ToolOption("virtualhost", 1, 'v', "<virtual-host-name>", null));
        addOption(new ToolOption("defaulthost", 1, 'q', "<default-host-name>", null));
        // Ports and backlogs stay strings and reach the command unparsed, so a value such as "abc"
        // is not rejected in this class.
        addOption(new ToolOption("httpport", 1, 't', "<http-port>", null));
        addOption(new ToolOption("httpbacklog", 1, 'b', "<http-backlog>", null));
        addOption(new ToolOption("httpsport", 1, 'T', "<https-port>", null));
        addOption(new ToolOption("httpsbacklog", 1, 'B', "<https-backlog>", null));
        addOption(new ToolOption("truststore", 1, 'S', "<truststore>", null));
        addOption(new ToolOption("keystore", 1, 'K', "<https-backlog>", null));
        addOption(new ToolOption("sslprotocol", 1, 'r', "<sslprotocol>", null));
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        // This is the only positional argument; parseArguments reads it back as aArgs[0].
        addArgument(new ToolArgument("name"));
    }

    /**
     * Parse the command arguments.
     * 
     * @param aArgs
     *            the command arguments
     */
    protected void parseArguments(String[] aArgs) {
        // An empty array throws ArrayIndexOutOfBoundsException; later elements are ignored.
        httpCreateEndpointCommand.setName(aArgs[0]);
    }

    /**
     * Parse the options.
     * 
     * @param aOptArgs
     *            the options
     */
    protected void parseOptions(String[] aOptArgs) {
        String[] opts = getOptions(aOptArgs);
        // A new Getopt is built on each call from the list returned by getOptions, with
        // "createendpoint" as the name passed to it.
        getopt = new Getopt("createendpoint", opts, getShortOptionString(), getOptions());
        
        int c = 0;
        // Reads option characters until getopt() returns -1. Case labels are case-sensitive and
        // must match the letters in defineOptions: 'b' is the HTTP backlog and 'B' the HTTPS
        // backlog, 't' and 'T' likewise split the ports.
        while ((c = getopt.getopt()) != -1) {
            // This is declared on each pass and assigned only by cases whose option takes a value.
            String arg;

            switch (c) {
            case 'b':
                arg = getopt.getOptarg();

                // When no value came with the option, a warning is logged and break leaves the
                // switch before the setter, so the command keeps whatever backlog it already had.
                // Every value case below follows this same pattern with its own message.
                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -httpbacklog - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setHttpBacklog(arg);
                break;
            case 'B':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -httpsbacklog - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setHttpsBacklog(arg);
                break;
            case 'k':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -description - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setDescription(arg);
                break;
            case 'K':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -keystore - ignoring option");
                    break;
                }

                // Only the name string is handed on; no keystore or truststore file is opened in
                // this class.
                httpCreateEndpointCommand.setKeystoreName(arg);
                break;
            // Repeating -o just passes true again, and the same holds for -U and -P with false.
            case 'o':
                // enable ajp
                httpCreateEndpointCommand.setAjpEnabled(true);
                break;
            case 'P':
                // disable https
                httpCreateEndpointCommand.setHttpsEnabled(false);
                break;
            case 'q':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -defaulthost - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setDefaultHost(arg);
                break;
            case 'r':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -sslprotocol - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setSslProtocol(arg);
                break;
            case 'S':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -truststore - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setTruststoreName(arg);
                break;
            case 't':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -httpport - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setHttpPort(arg);
                break;
            case 'T':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -httpsport - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setHttpsPort(arg);
                break;
            case 'U':
                // disable http
                httpCreateEndpointCommand.setHttpEnabled(false);
                break;
            case 'v':
                arg = getopt.getOptarg();

                if (arg == null) {
                    // User not specified required argument
                    AbstractToolCommand.log.warn("Missing argument for option -virtualhost - ignoring option");
                    break;
                }

                httpCreateEndpointCommand.setVirtualHost(arg);
                break;
            // Any character without a case here is skipped without a warning.
            default:
                break;
            }
        }
    }
}
