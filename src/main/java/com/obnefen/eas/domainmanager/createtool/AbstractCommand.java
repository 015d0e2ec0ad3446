/*
 * Base for wizard commands that build a domain on disk. Setters collect the command type, domain
 * name, install directory and a list of server definitions, and subclasses implement execute using
 * the file helpers here. initialize must run before anything reads serverInstallDir or
 * serverInstallLibDir, since it fills them from the obnefen.install.dir setting. The helpers log
 * the error and return false rather than throwing, so the caller decides whether a failed mkdir,
 * copy or delete stops the command.
 */
package com.obnefen.eas.domainmanager.createtool;

import com.obnefen.eas.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

public abstract class AbstractCommand
  implements WizardAgent.Command
{
  private static final Category log = Category.getInstance(AbstractCommand.class);

  String commandType;

  String domainName;
  String installDir;
  /**
   * Holds ServerDef instances in the order addServerDef was called; getDomainManagerServer
   * searches it front to back.
   */
  ArrayList servers = new ArrayList();

  File domainDir;

  File serverInstallDir;
  File serverInstallLibDir;
  File serversDir;
  File preferencesDir;

  /**
   * Set the type of the command.
   */
  public void setCommandType(String commandType)
  {
    this.commandType = commandType;
  }


  public void initialize()
  {
    // Util.getFile resolves a File from the obnefen.install.dir key, and the lib directory sits
    // beneath it, e.g. /opt/eas gives /opt/eas/lib.
    serverInstallDir = Util.getFile("obnefen.install.dir");
    serverInstallLibDir = new File(serverInstallDir, "lib");
  }


  /**
   * Returns true when dir is a directory afterwards, whether mkdirs created it now (with any
   * missing parents) or it was already there. Returns false if mkdirs fails or a plain file
   * already occupies the path.
   */
  boolean createDirectory(File dir)
    throws Exception
  {
    if (log.isDebugEnabled()) {
      log.debug("Creating directory " + dir.getPath());
    }

    //
    // Create the directory
    //
    if (!dir.exists()) {
      boolean result = dir.mkdirs();
      if (result == false) {
        log.error("Failed to create directory: " + dir.getPath());
      }
      return result;
    } else if (dir.isDirectory()) {
      return true;
    } else {
      log.error("Failed to create directory: " + dir.getPath() +
                " it already exists as a file!");
      return false;
    }
  }



  /**
   * Set the domain name.
   */
  public void setDomainName(String domainName)
  {
    this.domainName = domainName;
  }

  /**
   * Set the install directory.
   */
  public void setInstallDir(String installDir)
  {
    this.installDir = installDir;
  }

  /**
   * Record for one server; addServerDef leaves isInClusterDomain at false.
   */
  class ServerDef
  {
    String name;
    boolean isDomainManager = false;
    boolean isInClusterDomain = false;
  }


  /**
   * Define a server in the domain.
   */
  public void addServerDef(String name, boolean isDomainManager)
  {
    ServerDef server = new ServerDef();
    server.name = name;
    server.isDomainManager = isDomainManager;

    // Names are not checked for duplicates, so adding a name twice yields two entries.
    servers.add(server);
  }


  /**
   * Get the command type.
   */
  public String getCommandType()
  {
    return commandType;
  }


  /**
   * Perform the command.
   */
  public abstract boolean execute();


  /**
   * Returns the name of the first server flagged as domain manager, or null if none is; when
   * several are flagged, later ones are ignored.
   */
  String getDomainManagerServer()
  {
    for (Iterator i = servers.iterator(); i.hasNext();) {
      ServerDef server = (ServerDef) i.next();
      if (server.isDomainManager) {
        return server.name;
      }
    }
    return null;
  }


  /**
   *Copy the contents of the from file into the to file.
   */
  boolean copy(File from, File to)
  {
    if (log.isDebugEnabled()) {
      log.debug("Copy file; from=" + from.getPath() +
                ", to=" + to.getPath());
    }

    // Streams are declared outside the try so the finally block can close whichever were opened.
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fis = new FileInputStream(from);
      bis = new BufferedInputStream(fis);
      // Opening the target truncates a file that already exists there.
      fos = new FileOutputStream(to);
      bos = new BufferedOutputStream(fos);

      // Copies in chunks of 100 * 1024 = 102400 bytes. read returns -1 at end of stream and may
      // return fewer bytes than the buffer holds, which is why write uses the count r.
      byte buffer[] = new byte[100 * 1024];
      int r = 0;
      while ((r = bis.read(buffer)) != -1) {
        bos.write(buffer, 0, r);
      }

      bos.flush();
    } catch (Exception ex) {
      log.error("Unable to copy file; from=" + from.getPath() +
                ", to=" + to.getPath() + " : " + ex.getMessage());
      // Any failure, including a missing source, is logged and reported as false; the target may
      // be left partly written.
      return false;
    } finally {
      // Each close sits in its own try so that one failing or unopened stream does not skip the
      // others.
      try { bis.close(); } catch (Exception ex) { }
      try { fis.close(); } catch (Exception ex) { }
      try { fos.close(); } catch (Exception ex) { }
      try { bos.close(); } catch (Exception ex) { }
    }
    return true;
  }

  /**
   * Recursively removes dir: subdirectories first, then plain files, then dir itself. It continues
   * after a failure and returns false if any deletion failed, so part of the tree may remain.
   */
  protected boolean deleteDir(File dir)
  {
    if (log.isDebugEnabled()) {
      log.debug("deleteDir " + dir.getPath());
    }

    boolean allDeleted = true;

    // Delete all directories first.
    File directories[] = dir.listFiles(new FileFilter() {
          public boolean accept(File file)
          {
            if (file.isDirectory()) {
              String name = file.getName();
              if (".".equals(name)) {
                return false;
              }
              if ("..".equals(name)) {
                return false;
              }
              return true;
            }
            return false;
          }
        });
    // listFiles returns null when dir is not a directory or cannot be read; nothing is then
    // recursed into, and the final delete decides the result.
    if (directories != null) {
      for (int n = 0; n < directories.length; n++) {
        if (!deleteDir(directories[n])) {
          allDeleted = false;
        }
      }
    }

    File files[] = dir.listFiles(new FileFilter() {
          public boolean accept(File file)
          {
            return file.isFile();
          }
        });
    if (files != null) {
      for (int n = 0; n < files.length; n++) {
        if (!files[n].delete()) {
          allDeleted = false;
        }
      }
    }

    // Now delete the directory.
    if (!dir.delete()) {
      allDeleted = false;
    }

    return allDeleted;
  }

}
