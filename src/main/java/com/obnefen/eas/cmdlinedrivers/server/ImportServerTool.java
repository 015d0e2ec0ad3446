/*
 * Imports a server: the server name and the file are given as positional arguments, in that order,
 * to a ServerImportCommand, and this class adds no options of its own.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerImportCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * Tool to import a server
 */

public class ImportServerTool extends AbstractToolSubCommand {

  protected ServerImportCommand serverImportCommand = (ServerImportCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerImportCommand");


  protected ManagementCommand getManagementCommand() {
    return serverImportCommand;
  }

  protected void defineArguments() {
    addArgument(new ToolArgument("server-name"));
    addArgument(new ToolArgument("file"));
  }

  protected void parseArguments(String[] args) {
    serverImportCommand.setServer(args[0]);
    // Index 1 is the file, so fewer than two arguments throws ArrayIndexOutOfBoundsException after
    // the server has been set.
    serverImportCommand.setFile(args[1]);
  }
}
