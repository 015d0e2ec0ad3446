/*
 * Turns a jspc command line into settings on a JspcCommand from DefaultToolCmdFactory.
 * defineOptions and defineArguments register the flags and the one input file, parseOptions copies
 * each option read by Getopt into the command, and parseArguments stores the input file.
 */
package com.obnefen.eas.cmdlinedrivers.compile;

import com.obnefen.eas.api.tools.JspcCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class JspcCompileTool extends AbstractToolSubCommand {
    /**
     * This is a field initializer, so each tool instance gets one command and every parse method
     * below writes into it.
     */
    protected JspcCommand jspcCommand = (JspcCommand) DefaultToolCmdFactory
            .getToolCommand(JspcCommand.class.getName());

    protected ManagementCommand getManagementCommand() {
        return jspcCommand;
    }

    protected void defineOptions() {
        addOption(new ToolOption("war", 1, 'w', "<war-dir>|<war-file>", null));
        addOption(new ToolOption("pipe", 0, 'p', null, null));
        addOption(new ToolOption("stage", 1, 's', "java|xml|class", null));
        addOption(new ToolOption("classpath", 1, 'c', "<class-path>", null));
        addOption(new ToolOption("output", 1, 'o', "<file-name>", null));
        // The short letters here must match the case labels in parseOptions; -p is the only entry
        // with 0 in the second field, and its case reads no argument.
        addOption(new ToolOption("inputtype", 1, 'i', "xml|jsp", null));
    }

    protected void defineArguments() {
        addArgument(new ToolArgument("inputfile"));
    }

    protected void parseOptions(String[] aOptArgs) {
        String[] opts = getOptions(aOptArgs);
        getopt = new Getopt("jspc", opts, getShortOptionString(), getOptions());

        int c = 0;
        // Runs until getopt() returns -1; a letter given twice calls its setter twice, in
        // command-line order.
        while ((c = getopt.getopt()) != -1) {
            switch (c) {

            case 'c':
                String classpath = getopt.getOptarg();
                jspcCommand.setClasspath(classpath);
                break;
            case 'i':
                String inputType = getopt.getOptarg();
                jspcCommand.setInputType(inputType);
                break;
            case 'o':
                String outputFile = getopt.getOptarg();
                jspcCommand.setOutputFile(outputFile);
                break;
            case 'p':
                jspcCommand.setPipe(true);
                break;
            case 's':
                String stage = getopt.getOptarg();
                jspcCommand.setStage(stage);
                break;
            case 'w':
                jspcCommand.setWARRoot(getopt.getOptarg());
                break;
            default:
                break;
            }
        }
    }

    protected void parseArguments(String[] aArgs) {
        // An empty array throws ArrayIndexOutOfBoundsException here; extra elements are not read.
        jspcCommand.setInputFile(aArgs[0]);
    }
}
