/*
 * Template for writing a domain's start scripts. Callers set the domain name, canonical domain and
 * install paths, server names and cluster flag, then call generateScripts. That method invokes
 * each abstract hook in a fixed order, and the two per-server hooks once for each server name.
 * Subclasses write every file through openOutput, the print helpers and closeOutput, which share
 * one writer chain held in fields, so only one output file is open at a time.
 */
package com.obnefen.eas.domainmanager.createtool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Category;

public abstract class BinScriptGenerator
{
  private static final Category log = Category.getInstance(BinScriptGenerator.class);

  protected String domainName;
  protected String[] serverNames;

  protected File scriptDir;
  protected String installDir;
  protected String domainDir;

  protected boolean clusterDomain = false;


  protected FileWriter fileWriter;
  protected BufferedWriter bufferedWriter;
  protected PrintWriter printWriter;

  public void setDomainName(String domainName)
  {
    this.domainName = domainName;
  }

  public void setDomainDir(File domainDir)
  {
    try {
      // The path is stored as a canonical string. On IOException the error is logged and the
      // previous value (null by default) is kept.
      this.domainDir = domainDir.getCanonicalPath();
    }
    catch (IOException ex) {
      log.error("Cannot get canonical file from " + domainDir + ": " + ex.getMessage());
    }
  }

  public void setServerNames(String[] serverNames)
  {
    this.serverNames = serverNames;
  }

  public void setScriptDir(File scriptDir)
  {
    this.scriptDir = scriptDir;
  }

  /**
   * Same as setDomainDir: the path is kept in canonical form, and on failure the old value stays.
   */
  public void setInstallDir(File installDir)
  {
    try {
      this.installDir = installDir.getCanonicalPath();
    }
    catch (IOException ex) {
      log.error("Cannot get canonical file from " + installDir + ": " + ex.getMessage());
    }
  }

  public void generateScripts() throws IOException
  {
    generateSetEnvScript();
    generateObnefenScript();
    generateStartProductionServerScript();
    generateStartDevelServerScript();
    generateStartDevelServerProfileScript();
    // serverNames must be set before this loop runs. For servers a and b the order is production
    // a, devel a, production b, devel b.
    for (int n = 0; n < serverNames.length; n++) {
      generateStartProductionServerXXXScript(serverNames[n]);
      generateStartDevelServerXXXScript(serverNames[n]);
    }
  }

  protected abstract void generateSetEnvScript() throws IOException;
  protected abstract void generateObnefenScript() throws IOException;
  protected abstract void generateStartProductionServerScript() throws IOException;
  protected abstract void generateStartProductionServerXXXScript(String name) throws IOException;
  protected abstract void generateStartDevelServerScript() throws IOException;
  protected abstract void generateStartDevelServerProfileScript() throws IOException;
  protected abstract void generateStartDevelServerXXXScript(String name) throws IOException;


  protected void println(String val) throws IOException
  {
    // openOutput must have run first, since it creates printWriter.
    printWriter.println(val);
  }

  protected void println() throws IOException
  {
    printWriter.println();
  }

  protected void print(String val) throws IOException
  {
    printWriter.print(val);
  }

  protected void openOutput(File file) throws IOException
  {
    // Opening a new file first closes any file still open, so a subclass can move to the next
    // script without closing explicitly.
    if (printWriter != null || fileWriter != null || bufferedWriter != null) {
      closeOutput();
    }
    // FileWriter replaces any existing content and writes in the platform default encoding.
    fileWriter = new FileWriter(file);
    bufferedWriter = new BufferedWriter(fileWriter);
    printWriter = new PrintWriter(bufferedWriter);
  }

  protected void closeOutput() throws IOException
  {
    // Flushes buffered text through to the file before the underlying writers are closed.
    printWriter.flush();
    if (bufferedWriter != null) {
      try {
        bufferedWriter.close();
      }
      catch (Exception ex) {
        // Nothing to do here
      }
    }
    if (fileWriter != null) {
      try {
        fileWriter.close();
      }
      catch (Exception ex) {
        // Nothing to do here
      }
    }
    if (printWriter != null) {
      try {
        printWriter.close();
      }
      catch (Exception ex) {
        // Nothing to do here
      }
    }
    // Clearing the fields marks that no file is open, which openOutput checks.
    printWriter = null;
    bufferedWriter = null;
    fileWriter = null;
  }

  public boolean isClusterDomain()
  {
    return clusterDomain;
  }

  public void setClusterDomain(boolean clusterDomain)
  {
    this.clusterDomain = clusterDomain;
  }

}
