package com.obnefen.eas.domainmanager.createtool;

import java.io.File;
import java.io.IOException;

/**
 * Reuses the settings of BinScriptGenerator but writes only obnefen.properties. The script hooks
 * are empty and generateScripts is overridden, so no scripts are produced.
 */
public class AntPropertiesGenerator
  extends BinScriptGenerator
{


  protected void generateSetEnvScript() throws IOException
  {}
  protected void generateObnefenScript() throws IOException
  {}
  protected void generateStartProductionServerScript() throws IOException
  {}
  protected void generateStartProductionServerXXXScript(String name) throws IOException
  {}
  protected void generateStartDevelServerScript() throws IOException
  {}
  protected void generateStartDevelServerProfileScript() throws IOException
  {}
  protected void generateStartDevelServerXXXScript(String name) throws IOException
  {}

  public void generateScripts() throws IOException
  {
    File scriptFile = new File(scriptDir, "obnefen.properties");
    openOutput(scriptFile);

    println();
    println("###############################################################");
    println("#");
    println("# This file defines properties needed by the obnefen ant tasks");
    println("#");
    println();

    println("obnefen.domain.name=" + domainName);

    // obnefen.server.name is written only for a non-cluster domain with at least one server, and
    // then only the first server is used.
    if (isClusterDomain() || (serverNames == null || serverNames.length == 0)) {
      // Nothing to do here... obnefen.server.name is not needed
    } else {
      println("obnefen.server.name=" + serverNames[0]);
    }

    println("obnefen.domain.dir=" + escapePath(domainDir));
    println("obnefen.install.dir=" + escapePath(installDir));

    println();

    closeOutput();
  }


  /**
   * Escapes any file delimitier in the path. Only relevant on windows.
   */
  private String escapePath(String path)
  {
    String result;
    // Properties files treat \ as an escape, so each backslash is doubled: C:\eas becomes C:\\eas.
    if (File.separatorChar == '\\') {
      // Replace \ with \\ as this is the Java escape sequence.
      result = path.replaceAll("\\\\", "\\\\\\\\");
    } else {
      result = path;
    }
    return result;
  }


}
