/*
 * Starts a server from the command line by mapping options onto a ServerStartCommand: -v devel, -R
 * redir, -S safe mode, -n node, -H host, -e debug. preValidate attaches an ErrorAppender to five
 * log4j categories, and that appender's mode depends on the devel flag. The flag therefore
 * reflects -v only once options have been parsed. No output is written after the command.
 */
package com.obnefen.eas.cmdlinedrivers.server;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ServerStartCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.toolcommands.server.ErrorAppender;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import javax.management.MBeanServer;

import org.apache.log4j.Category;

/**
 * Tool to start a server
 */

public class StartServerTool extends AbstractToolSubCommand {

  protected ServerStartCommand serverStartCommand = (ServerStartCommand)DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.ServerStartCommand");

  public ManagementCommand getManagementCommand() {
    return serverStartCommand;
  }

  protected void defineOptions() {
    // Options built with 0 carry no value placeholder and act as on/off flags; those built with 1
    // pair with a placeholder such as "<node-name>" and take a value.
    addOption(new ToolOption("devel", 0, 'v', null, null));
    addOption(new ToolOption("node", 1, 'n', "<node-name>", "Default is host name"));
    addOption(new ToolOption("host", 1, 'H', "<host name or address>", "Default is host name reported by system"));
    addOption(new ToolOption("redir", 0, 'R', null, null));
    addOption(new ToolOption("safemode", 0, 'S', null, "Start only kernel mode system containers"));
    addServerOption();
    addLogOption();
  }

  protected void parseOptions(String [] args) {
    String []opts = getOptions(args);
    getopt = new Getopt("startserver", opts, getShortOptionString(), getOptions());
    int c = 0;
    for (c = getopt.getopt() ; c != -1 ; c = getopt.getopt()) {
      switch (c) {
      case 'e':
        serverStartCommand.setDebug(true);
        break;
      case 'H':
        String host = getopt.getOptarg();
        // A null argument is logged as a warning and the option is skipped, so this tool leaves
        // the command's host unset; -n below is handled the same way.
        if (host == null) {
          AbstractToolCommand.log.warn("Missing argument for option -host - ignoring option");
        } else {
          serverStartCommand.setServerHost(host);
        }
        break;
      case 'n':
        String node = getopt.getOptarg();
        if (node == null) {
          AbstractToolCommand.log.warn("Missing argument for option -node - ignoring option");
        } else {
          serverStartCommand.setNode(node);
        }
        break;
      case 'R':
        serverStartCommand.setRedir(true);
        break;
      case 'S':
        serverStartCommand.setSafeMode(true);
        break;
      case 'v':
        serverStartCommand.setDevel(true);
        break;
      default: break;
      }
    }
  }

  protected void installAppender(boolean errorsAndWarnings) {
    ErrorAppender logError = new ErrorAppender(errorsAndWarnings);

    // One appender instance is shared by all five categories, and each call creates and attaches a
    // further ErrorAppender, so repeated calls stack appenders.
    Category.getInstance("com.obnefen.eas").addAppender(logError);
    Category.getInstance("com.obnefen.util").addAppender(logError);
    Category.getInstance("com.obnefen.kernlet").addAppender(logError);
    Category.getInstance("com.obnefen.rmi").addAppender(logError);
    Category.getInstance("dk.allavan.corba").addAppender(logError);
  }

  /**
   * isDevel reflects -v only if parseOptions has run before this.
   */
  protected void preValidate() {
    // Install logging appender, configured by the devel flag
    installAppender(serverStartCommand.isDevel());
  }

  /**
   * Empty body: this tool writes nothing to standard output after starting.
   */
  protected void handleCommandOutput() {
  }

  protected void executeCommand(MBeanServer mBeanServer) throws Exception {
    // Only delegates to the inherited implementation and adds no behaviour of its own.
    super.executeCommand(mBeanServer);
  }

}
