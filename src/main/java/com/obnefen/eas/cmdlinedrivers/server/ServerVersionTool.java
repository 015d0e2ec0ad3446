/*
 * Reports the version of a named server: the one positional argument sets the server on a
 * ServerVersionCommand, and afterwards the tool prints the version it returns.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerVersionCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * Tool to show the version of a server
 */

public class ServerVersionTool extends AbstractToolSubCommand {

  protected ServerVersionCommand serverVersionCommand = (ServerVersionCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerVersionCommand");

  protected ManagementCommand getManagementCommand() {
    return serverVersionCommand;
  }

  protected void defineArguments() {
    addArgument(new ToolArgument("server-name"));
  }

  protected void parseArguments(String[] args) {
    serverVersionCommand.setServer(args[0]);
  }

  protected void handleCommandOutput() {
    // Prints "Server version: " followed by returnVersion(); a null version appears as "Server
    // version: null" through string concatenation.
    getStdOut().println("Server version: " + serverVersionCommand.returnVersion());
  }

}
