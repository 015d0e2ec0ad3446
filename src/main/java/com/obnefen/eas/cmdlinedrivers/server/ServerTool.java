package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;
import com.obnefen.eas.util.Util;

import java.io.File;
import java.util.Map;

/**
 * Server level
 */

public class ServerTool extends AbstractToolGroupCommand {

  protected static final String START_SUB_CMD = "start";
  protected static final String STOP_SUB_CMD = "stop";
  protected static final String WAIT_SUB_CMD = "wait";
  protected static final String CREATE_SUB_CMD = "create";
  protected static final String REMOVE_SUB_CMD = "remove";
  protected static final String EXPORT_SUB_CMD = "export";
  protected static final String IMPORT_SUB_CMD = "import";
  protected static final String VERSION_SUB_CMD = "version";

  /**
   * Maps each sub-command word to the class name that implements it; a word absent from this map
   * has no tool here.
   */
  protected void addSubCommands(Map subCommandMap) {
    subCommandMap.put(START_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.StartServerTool");
    subCommandMap.put(STOP_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.StopServerTool");
    subCommandMap.put(WAIT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.WaitServerTool");
    subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.CreateServerTool");
    subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.RemoveServerTool");
    subCommandMap.put(EXPORT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.ExportServerTool");
    subCommandMap.put(IMPORT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.ImportServerTool");
    subCommandMap.put(VERSION_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.server.ServerVersionTool");
  }
  
  /**
   * If the subcommand requires a special log file it can be defined here, 
   * e.g. when starting a server. If null is returned the default will be used. 
   */
  public String getLogFile(String[] args) {
    // Null or empty args yield null, so the default log file applies.
    if (args == null || args.length == 0) {
      return null;
    }
    // Only a first argument of exactly "start" gets a server-specific log config, and only when
    // a domain is set.
    if (START_SUB_CMD.equals(args[0]) && System.getProperty("obnefen.domain.dir") != null) {
      String domainDir = Util.getDomainDir().getAbsolutePath();
      // Builds <domain>/config/<server>/log4j-server.xml, e.g. /d/config/s/log4j-server.xml for
      // domain /d and server s.
      return domainDir + File.separator + "config" + File.separator + Util.getServerName() + File.separator + "log4j-server.xml";
    }
    return null;
  }

}
