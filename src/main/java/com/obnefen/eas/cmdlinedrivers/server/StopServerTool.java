/*
 * Stops a server through a ServerStopCommand from the tool factory; the class adds only the
 * server, log and host options and defines no option or argument parsing of its own.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerStopCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

/**
 * Tool to stop a server
 */

public class StopServerTool extends AbstractToolSubCommand {

  protected ServerStopCommand serverStopCommand = (ServerStopCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerStopCommand");

  protected ManagementCommand getManagementCommand() {
    return serverStopCommand;
  }

  protected void defineOptions() {
    addServerOption();
    addLogOption();
    addHostOption();
  }

}
