package com.obnefen.eas.util;

import java.io.PrintWriter;

import javax.management.MBeanServer;

public interface ToolCommand {

  /**
   * Executes this command with the given arguments against the given MBean server.
   */
  public abstract void execute(String[] args, MBeanServer mbs) throws Exception;

  /**
   * Returns a detailed documentation of this command (used by the help command).
   */
  public String getDocumentation();

  /**
   * Returns a description of the arguments of do-command. Used by the help command to (optionally)
   * print a full synopsis.
   */
  public String getSynopsis();

  /**
   * Returns a string describing the usage of this command and its syntax.
   */
  public abstract String getSyntax();

  public String getDescription();

  /**
   * Returns whether this is a public command. Public commands show up in the help command, whereas
   * 'hidden' commands don't.
   */
  public boolean isPublicCommand();

  public String getLogFile(String[] args);

  public void initLog4j();

  public String getName();
    
  public void setStdOut(PrintWriter out);
    
  public PrintWriter getStdOut();
    
  public void setStdErr(PrintWriter err);
    
  public PrintWriter getStdErr();
}
