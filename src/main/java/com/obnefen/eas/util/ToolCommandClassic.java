package com.obnefen.eas.util;

public interface ToolCommandClassic {

  /**
   * Executes this Tool Command with a String parameter.
   */
  public abstract void execute(String doCmd) throws Exception;

  /**
   * Executes this Tool Command.
   * 
   * @param args the command line arguments
   */
  public abstract void execute(String[] args) throws Exception;

  /**
   * Returns a string describing the usage of this command and its syntax.
   */
  public String getUsage();

  /**
   * Returns a detailed documentation of this command (used by the help command).
   */
  public String getDocumentation();

  /**
   * Returns a description of the arguments of do-command. Used by the help command to (optionally)
   * print a full synopsis.
   */
  public String getSynopsis();

  public String getDescription();

  /**
   * Returns whether this is a public command. Public commands show up in the help command, whereas
   * 'hidden' commands don't.
   */
  public boolean isPublicCommand();

  public String getLogFile(String[] args);

  public void initLog4j();
  
  /**
   * Returns whether the tool uses a MBeanServer.
   */
  public abstract boolean requiresMEJB(String[] args);

}
