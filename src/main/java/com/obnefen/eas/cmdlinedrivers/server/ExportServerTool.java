/*
 * Exports a named server: the positional argument sets the server on a ServerExportCommand, and
 * the option named file, with short letter i, supplies the target file name.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerExportCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

public class ExportServerTool extends AbstractToolSubCommand {

  protected ServerExportCommand serverExportCommand = (ServerExportCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerExportCommand");


  protected ManagementCommand getManagementCommand() {
    return serverExportCommand;
  }

  protected void defineOptions() {
    // The short letter is 'i', not 'f', so parseOptions has to switch on 'i' to pick up this
    // value.
    addOption(new ToolOption("file", 1, 'i', "<file-name>", null));
  }

  protected void defineArguments() {
    addArgument(new ToolArgument("server-name"));
  }

  protected void parseOptions(String [] args) {
    String []opts = getOptions(args);

    getopt = new Getopt("exportserver", opts, getShortOptionString(), getOptions());
    int c = 0;
    // Calls getopt until it returns -1; any other character hits the default branch and is
    // skipped, so without -i this method sets no file.
    for (c = getopt.getopt() ; c != -1 ; c = getopt.getopt()) {
      switch (c) {
      case 'i': serverExportCommand.setFile(getopt.getOptarg()); break;
      default: break;
      }
    }
  }

  protected void parseArguments(String [] args) {
    // Needs one positional argument; an empty array throws ArrayIndexOutOfBoundsException.
    serverExportCommand.setServer(args[0]);
  }
}
