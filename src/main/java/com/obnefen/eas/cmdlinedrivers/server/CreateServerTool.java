package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerCreateCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.Util;

/**
 * Tool to create a new server
 */

public class CreateServerTool extends AbstractToolSubCommand {

  protected ServerCreateCommand serverCreateCommand = (ServerCreateCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerCreateCommand");


  protected ManagementCommand getManagementCommand() {
    return serverCreateCommand;
  }

  protected void defineArguments() {
    addArgument(new ToolArgument("server-name"));
  }

  protected void parseArguments(String[] args) {
    serverCreateCommand.setServer(args[0]);
    // The parent of the current domain's directory is passed, e.g. /a/b for a domain dir of
    // /a/b/c. Set here, when the command runs, since listing the tool in a help text needs no
    // domain.
    String domainDir = Util.getDomainDir().getParent();
    serverCreateCommand.setDomainDir(domainDir);
  }
}
