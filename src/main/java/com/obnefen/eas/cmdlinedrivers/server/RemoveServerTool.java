/*
 * Removes a server. The domain directory and the server name are both positional arguments passed
 * to a ServerRemoveCommand, so unlike CreateServerTool the domain directory is not derived from
 * the running domain.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerRemoveCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * Tool to remove a server
 */

public class RemoveServerTool extends AbstractToolSubCommand {

  protected ServerRemoveCommand serverRemoveCommand = (ServerRemoveCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerRemoveCommand");


  protected ManagementCommand getManagementCommand() {
    return serverRemoveCommand;
  }

  protected void defineArguments() {
    addArgument(new ToolArgument("domain-dir"));
    addArgument(new ToolArgument("server-name"));
  }

  protected void parseArguments(String[] args) {
    // The domain directory comes first and the server name second, matching the order declared in
    // defineArguments.
    serverRemoveCommand.setDomainDir(args[0]);
    serverRemoveCommand.setServer(args[1]);
  }
}
