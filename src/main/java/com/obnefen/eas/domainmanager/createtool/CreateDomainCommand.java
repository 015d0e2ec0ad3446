/*
 * Builds a server domain on disk from a set of option properties, or adds servers to a domain that
 * already exists. The constructor stores the options, then callers set the domain name, install
 * directory and server definitions, and execute() runs a fixed sequence of boolean steps that
 * stops at the first false: create directories, write the preferences tree, copy template files,
 * lay out system applications, generate start scripts and, on Windows, a service.ini. Order
 * matters because the steps share state. createDirectories sets domainDir, preferencesDir and
 * serversDir, which later steps read. createServerPreferences sets each server's isInClusterDomain
 * flag, which script generation reads afterwards.
 */
package com.obnefen.eas.domainmanager.createtool;

import com.obnefen.eas.security.FileBasedEASRealm;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.VersionUtil;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

public class CreateDomainCommand
  extends AbstractCommand
  implements WizardAgent.Command
{
  /**
   * One log4j category is shared by every instance; debug messages are built only when debug is
   * enabled, so the string concatenation costs nothing otherwise.
   */
  private static final Category log = Category.getInstance(CreateDomainCommand.class);
  /**
   * These four strings name the command types. execute() and most steps test commandType against
   * ADD_SERVER_TO_DOMAIN with ==, which compares references. The add-server path is therefore
   * taken only when commandType holds this very constant object, not merely an equal string.
   */
  public static String SINGLE_SERVER_DOMAIN = "Domain with a single server";
  public static String DOMAIN_WITH_SERVERS = "Domain with servers";
  public static String DOMAIN_WITH_CLUSTERS = "Domain with clusters";
  public static String ADD_SERVER_TO_DOMAIN = "Add server to domain";
  /**
   * Holds the options. Each key is read with a default, so a missing key gives default behaviour.
   * Flags such as the disable.* keys count as set only when their value equals "true", ignoring
   * case.
   */
  protected Properties configuration;

  public CreateDomainCommand(Properties configuration)
  {
    this.configuration = configuration;

    // A null argument becomes an empty Properties, so every later getProperty call returns its
    // default instead of failing.
    if (this.configuration == null)
      this.configuration = new Properties();

    // initialize() is called only once configuration is non-null.
    initialize();
  }

  /**
   * Runs either the add-server or the create-domain sequence and returns its result. Nothing is
   * rolled back on failure, so files written by the steps that succeeded stay on disk.
   */
  public boolean execute()
  {
    boolean result;
    if (this.commandType == ADD_SERVER_TO_DOMAIN)
      result = executeAddServerToDomain();
    else
      result = executeCreateDomain();

    return result;
  }

  /**
   * Unlike the create path, this one skips the client-config files, the driver copy into
   * lib/share, the version file and the directory cleanup. The log line reads servers.get(0), so
   * at least one server must have been added through addServerDef first.
   */
  protected boolean executeAddServerToDomain()
  {
    log.info("Adding server to existing domain; domain name=" + 
      this.domainName + ", server name=" + 
      ((AbstractCommand.ServerDef)this.servers.get(0)).name + ", install dir = " + 
      this.installDir);

    // This must be the first step: createDirectories assigns domainDir, preferencesDir and
    // serversDir, and every later step builds its paths from them. In add-server mode it creates
    // only the per-server directories.
    if (!createDirectories())
    {
      log.error("Failed to create server directories");
      return false;
    }
    // Preferences are written before scripts are generated because createServerPreferences sets
    // isInClusterDomain on each server, and setupScriptGenerator reads that flag to choose cluster
    // mode for an added server.
    if (!createPreferences())
    {
      log.error("Failed to create server preferences");
      return false;
    }
    if (!copyServerFiles())
    {
      log.error("Failed to copy server files");
      return false;
    }

    if (!deploySystemApps())
    {
      log.error("Failed to deploy system applications");
      return false;
    }
    if (!generateScripts())
    {
      log.error("Failed to generate server srcipts");
      return false;
    }
    if (!installApps())
    {
      log.error("Failed to install applications");
      return false;
    }
    // The service.ini step runs only when the operating system name contains "win", ignoring case.
    if (shouldCreateServiceIni()) {
      log.info("Generating service.ini");
      if (!createServiceIni()) {
        log.error("Failed to create service.ini");
        return false;
      }
    }

    return true;
  }

  /**
   * This is the full creation sequence. Each step logs what it is about to do, and any step that
   * fails logs an error and makes the whole run return false. The order follows the same rules as
   * the add-server path: directories first, preferences before scripts.
   */
  protected boolean executeCreateDomain()
  {
    log.info("Creating domain; domain name = " + this.domainName + ", domain dir = " + this.installDir);

    log.info("Creating directories");
    if (!createDirectories())
    {
      log.error("Failed to create domain directories");
      return false;
    }
    log.info("Creating preferences");
    if (!createPreferences())
    {
      log.error("Failed to create preferences");
      return false;
    }
    log.info("Copying server files");
    if (!copyServerFiles())
    {
      log.error("Failed to create server files");
      return false;
    }
    log.info("Copying client container files");
    if (!copyClientFiles())
    {
      log.error("Failed to copy client container files");
      return false;
    }
    log.info("Installing JDBC drivers");
    if (!copyDataDirectFiles())
    {
      log.error("Failed to install JDBC drivers");
      return false;
    }
    log.info("Deploying system applications");
    if (!deploySystemApps())
    {
      log.error("Failed to deploy system applications");
      return false;
    }
    log.info("Generate scripts");
    if (!generateScripts())
    {
      log.error("Failed to generate scripts");
      return false;
    }
    log.info("Installing applications");
    if (!installApps())
    {
      log.error("Failed to install applications");
      return false;
    }
    if (shouldCreateServiceIni()) {
      log.info("Generating service.ini");
      if (!createServiceIni()) {
        log.error("Failed to create service.ini");
        return false;
      }
    }

    // The version file is written only when Util.isProductionRelease() is true and the command is
    // not an add-server command.
    if ((Util.isProductionRelease()) && (this.commandType != ADD_SERVER_TO_DOMAIN))
    {
      log.info("Writing version information to the domain");
      if (!writeVersion())
      {
        log.error("Failed to write version information to the domain");
        return false;
      }
    }

    // Remove any CVS directories that were copied into the new domain
    try
    {
      // Opens the new domain as a Volume in order to walk every nested path beneath it.
      File domainDirFile = new File(this.installDir);
      Volume domainVolume = Volume.openVolume(domainDirFile, null);

      DirHandle domainRoot = domainVolume.getRootDir();
      String[] nestedFiles = domainRoot.rlist();
      // Each entry from rlist() is treated as a path relative to the domain root. Only entries
      // whose last path segment is exactly "CVS" are removed.
      for (int i = 0; i < nestedFiles.length; i++) {
        if (!nestedFiles[i].endsWith("CVS"))
          continue;
        // Separators are first normalised to '/', and 47 is the char code of '/'. Example:
        // "servers\s1\CVS" becomes "servers/s1/CVS", the text after the last slash is "CVS", so it
        // matches. "lib/MYCVS" ends with "CVS" but its last segment is "MYCVS", so it is skipped.
        // A top-level "CVS" contains no slash, index is -1, and it is skipped as well.
        int index = nestedFiles[i].replace(File.separatorChar, '/').lastIndexOf(47);
        if ((index == -1) || 
          (!nestedFiles[i].substring(index + 1).equals("CVS")))
          continue;
        // openDir may give back null, for example for an entry that is not a directory, so only
        // non-null handles are removed.
        DirHandle cvsDir = domainRoot.openDir(nestedFiles[i]);
        if (cvsDir != null) {
          cvsDir.remove();
        }
      }
    }
    catch (Exception e)
    {
      // Any exception during the walk makes the whole creation return false, even though every
      // earlier step has already succeeded and its output stays on disk.
      log.warn(e.getMessage());

      return false;
    }

    return true;
  }

  /**
   * Writes version.properties into the install directory through VersionUtil. Any exception
   * becomes false without being logged here; the caller logs a generic message instead.
   */
  boolean writeVersion()
  {
    File propsFile = new File(this.installDir, "version.properties");
    if (log.isDebugEnabled()) {
      log.debug("Writing version property file " + propsFile.getAbsolutePath());
    }
    try {
      VersionUtil.storeVersionProperties(propsFile);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * For a new domain this creates the domain root and its shared subdirectories: bin,
   * applicationrepository, logs, config, lib, lib/share, lib/share/ext, client-config, preferences
   * and servers. In add-server mode those shared directories must already exist, and only the
   * per-server directories are made. The method returns false on the first directory that
   * createDirectory rejects.
   */
  boolean createDirectories()
  {
    try {
      // domainDir is assigned here in both modes. Copying, script generation and service.ini
      // creation all resolve their paths against it, so none of them can run before this method.
      this.domainDir = new File(this.installDir);

      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(this.domainDir)))
      {
        return false;
      }

      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(new File(this.domainDir, "bin"))))
      {
        return false;
      }
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(new File(this.domainDir, "applicationrepository"))))
      {
        return false;
      }
      // logsDir, configDir and libDir are computed even in add-server mode, because the per-server
      // loop below places directories inside them.
      File logsDir = new File(this.domainDir, "logs");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(logsDir)))
      {
        return false;
      }
      File configDir = new File(this.domainDir, "config");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(configDir)))
      {
        return false;
      }
      File libDir = new File(this.domainDir, "lib");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(libDir)))
      {
        return false;
      }
      File libShareDir = new File(libDir, "share");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(libShareDir)))
      {
        return false;
      }
      File libShareExtDir = new File(libShareDir, "ext");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(libShareExtDir)))
      {
        return false;
      }
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(new File(this.domainDir, "client-config"))))
      {
        return false;
      }

      // preferencesDir and serversDir are assigned in both modes. createPreferences roots the
      // preference store under preferencesDir, and copyServerFiles writes into serversDir.
      this.preferencesDir = new File(this.domainDir, "preferences");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(this.preferencesDir)))
      {
        return false;
      }
      if (log.isDebugEnabled()) {
        log.debug("Creating server directories");
      }

      this.serversDir = new File(this.domainDir, "servers");
      if ((this.commandType != ADD_SERVER_TO_DOMAIN) && 
        (!createDirectory(this.serversDir)))
      {
        return false;
      }

      // For each server named n this creates logs/n, lib/n/ext, config/n and servers/n with repo,
      // config, db, recovery and optionally autodeploy beneath it. Example: for server "s1" this
      // includes servers/s1/config, which copyServerFiles fills with the realm and keystore files.
      Iterator serverIterator = this.servers.iterator();

      while (serverIterator.hasNext()) {
        AbstractCommand.ServerDef serverDef = (AbstractCommand.ServerDef)serverIterator.next();
        File dir = new File(logsDir, serverDef.name);
        if (!createDirectory(dir))
          return false;
        File serverLibDir = new File(libDir, serverDef.name);
        if (!createDirectory(serverLibDir))
          return false;
        dir = new File(serverLibDir, "ext");
        if (!createDirectory(dir))
          return false;
        dir = new File(configDir, serverDef.name);
        if (!createDirectory(dir))
          return false;
        File serverDir = new File(this.serversDir, serverDef.name);
        if (!createDirectory(serverDir))
          return false;
        dir = new File(serverDir, "repo");
        if (!createDirectory(dir))
          return false;
        dir = new File(serverDir, "config");
        if (!createDirectory(dir))
          return false;
        dir = new File(serverDir, "db");
        if (!createDirectory(dir))
          return false;
        // The autodeploy directory is left out when disable.systemapp.autodeploy is "true". That
        // matches createDefaultKernlets, which then omits both the AutoDeploy kernlet and the
        // autodeploy system container.
        if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.autodeploy", "false"))) {
          dir = new File(serverDir, "autodeploy");
          if (!createDirectory(dir))
            return false;
        }
        dir = new File(serverDir, "recovery");
        if (!createDirectory(dir))
          return false;
      }
    }
    catch (Exception e) {
      // Unexpected exceptions are logged only as a warning, with the message alone, and end the
      // step with false.
      log.warn(e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Resolves the template directory config/templates/config under the directory that Util.getFile
   * returns for the install-dir key. It then copies templates for each server in list order,
   * stopping at the first server that fails.
   */
  boolean copyServerFiles()
  {
    if (log.isDebugEnabled()) {
      log.debug("Copying server files ...");
    }
    File templatesConfig = new File(Util.getFile("obnefen.install.dir"), "config");
    templatesConfig = new File(templatesConfig, "templates");
    templatesConfig = new File(templatesConfig, "config");

    Iterator serverIterator = this.servers.iterator();
    while (serverIterator.hasNext()) {
      AbstractCommand.ServerDef serverDef = (AbstractCommand.ServerDef)serverIterator.next();
      if (!copyServerFiles(serverDef.name, templatesConfig)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Copies default.realm, cacerts.jks and keystore.jks into servers/<name>/config, then
   * server.properties and log4j-server.xml into config/<name>, then the template public tree into
   * servers/<name>/public. Any failed copy returns false at once, so later files for that server
   * are not copied.
   */
  boolean copyServerFiles(String serverName, File templatesConfigDir)
  {
    File serverDir = new File(this.serversDir, serverName);
    File configDir = new File(serverDir, "config");

    File fromFile = new File(templatesConfigDir, "default.realm");
    File toFile = new File(configDir, "default.realm");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    // When administrator.password is set, the password of the "administrator" user is changed in
    // the copied realm file, not in the template. The realm is opened on toFile after the copy, so
    // this must stay after the copy.
    String adminPassword = this.configuration.getProperty("administrator.password", null);
    if (adminPassword != null) {
      FileBasedEASRealm realm = new FileBasedEASRealm("default", toFile);
      Principal user = realm.getUserPrincipal("administrator");
      realm.setPassword(user, adminPassword);
    }
    fromFile = new File(templatesConfigDir, "cacerts.jks");
    toFile = new File(configDir, "cacerts.jks");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    fromFile = new File(templatesConfigDir, "keystore.jks");
    toFile = new File(configDir, "keystore.jks");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    // The remaining two files go to the domain-level config/<server> directory, not to the
    // server's own config directory used above.
    configDir = new File(this.domainDir, "config");
    configDir = new File(configDir, serverName);

    fromFile = new File(templatesConfigDir, "server.properties");
    toFile = new File(configDir, "server.properties");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    fromFile = new File(templatesConfigDir, "log4j-server.xml");
    toFile = new File(configDir, "log4j-server.xml");
    if (!copy(fromFile, toFile)) {
      return false;
    }

    serverDir = new File(this.serversDir, serverName);
    try {
      File srcFile = new File(templatesConfigDir, "public");
      toFile = new File(serverDir, "public");
      // Both directories are created first, so openVolume receives existing directories even when
      // the template has no public directory; in that case the copy transfers nothing. Any
      // exception returns false and is not logged.
      srcFile.mkdirs();
      toFile.mkdirs();
      DirHandle src = Volume.openVolume(srcFile, null).getRootDir();
      DirHandle dst = Volume.openVolume(toFile, null).getRootDir();
      src.copy(dst);
    }
    catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Resolves config/templates/client-config under the install directory and copies its files into
   * the domain's client-config directory. Only the create path calls this.
   */
  boolean copyClientFiles()
  {
    File templatesClientConfig = new File(Util.getFile("obnefen.install.dir"), "config");
    templatesClientConfig = new File(templatesClientConfig, "templates");
    templatesClientConfig = new File(templatesClientConfig, "client-config");

    return copyClientFiles(templatesClientConfig);
  }

  /**
   * Copies client.properties and then log4j-client.xml. A failed first copy returns false before
   * the second is tried.
   */
  boolean copyClientFiles(File templatesClientConfigDir)
  {
    File clientConfigDir = new File(this.domainDir, "client-config");

    File fromFile = new File(templatesClientConfigDir, "client.properties");
    File toFile = new File(clientConfigDir, "client.properties");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    fromFile = new File(templatesClientConfigDir, "log4j-client.xml");
    toFile = new File(clientConfigDir, "log4j-client.xml");
    if (!copy(fromFile, toFile)) {
      return false;
    }
    return true;
  }

  /**
   * Resolves config/templates/lib under the install directory as the source of the files to place
   * in lib/share.
   */
  boolean copyDataDirectFiles()
  {
    File templatesDataDirect = new File(Util.getFile("obnefen.install.dir"), "config");
    templatesDataDirect = new File(templatesDataDirect, "templates");
    templatesDataDirect = new File(templatesDataDirect, "lib");

    return copyDataDirectFiles(templatesDataDirect);
  }

  /**
   * Copies each entry of the template lib directory into lib/share, skipping ".", ".." and "CVS".
   * It stops at the first failed copy, so entries after it are not copied.
   */
  boolean copyDataDirectFiles(File templatesDataDirectDir)
  {
    File libDir = new File(this.domainDir, "lib");
    File dataDirectDir = new File(libDir, "share");

    String[] names = templatesDataDirectDir.list();
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("..")) continue; if (names[i].equals(".")) continue; if (names[i].equals("CVS"))
        continue;
      File fromFile = new File(templatesDataDirectDir, names[i]);
      File toFile = new File(dataDirectDir, names[i]);
      if (!copy(fromFile, toFile))
        return false;
    }
    return true;
  }

  /**
   * Both the Unix and the Windows script sets are generated on every host, each configured through
   * setupScriptGenerator. If the Windows generator throws, the Unix scripts already written stay
   * in place, and the step logs the message and returns false.
   */
  boolean generateScripts()
  {
    if (log.isDebugEnabled()) {
      log.debug("Generating scripts");
    }
    try {
      BinScriptGenerator scriptGenerator = null;

      scriptGenerator = new UnixScriptGenerator();
      setupScriptGenerator(scriptGenerator);
      scriptGenerator.generateScripts();

      scriptGenerator = new WindowsScriptGenerator();
      setupScriptGenerator(scriptGenerator);
      scriptGenerator.generateScripts();

      return true;
    } catch (Exception e) {
      log.error("Failed to generate start scripts: " + e.getMessage());
    }

    return false;
  }

  /**
   * Collects the server names in the iteration order of servers and points the generator at
   * domainDir, domainDir/bin and serverInstallDir. Cluster mode is set for a DOMAIN_WITH_CLUSTERS
   * command, or for an add-server command when any server was flagged isInClusterDomain by
   * createServerPreferences. Example: adding a server to a domain whose stored domainType is
   * "Domain with clusters" sets the flag, so its scripts are generated in cluster mode. For any
   * other case setClusterDomain is not called.
   */
  void setupScriptGenerator(BinScriptGenerator scriptGenerator)
  {
    String[] serverNames = new String[this.servers.size()];
    Iterator serverIterator = this.servers.iterator();
    boolean addServerInClusterDomain = false;
    for (int i = 0; i < serverNames.length; i++) {
      AbstractCommand.ServerDef serverDef = (AbstractCommand.ServerDef)serverIterator.next();
      serverNames[i] = serverDef.name;
      if (serverDef.isInClusterDomain) {
        addServerInClusterDomain = true;
      }
    }
    scriptGenerator.setServerNames(serverNames);
    scriptGenerator.setDomainDir(this.domainDir);
    scriptGenerator.setDomainName(this.domainName);
    scriptGenerator.setScriptDir(new File(this.domainDir, "bin"));
    scriptGenerator.setInstallDir(this.serverInstallDir);
    if (getCommandType().equals(DOMAIN_WITH_CLUSTERS))
      scriptGenerator.setClusterDomain(true);
    else if ((getCommandType().equals(ADD_SERVER_TO_DOMAIN)) && (addServerInClusterDomain))
      scriptGenerator.setClusterDomain(true);
  }

  /**
   * Does no work and returns true, so the install-applications step never stops a run.
   */
  boolean installApps()
  {
    return true;
  }

  /**
   * For each server this lays out the management, console, client-launcher and public entries in
   * applicationrepository/<server>. The first exception stops the loop and is logged with its
   * class name; entries already written for earlier servers stay on disk.
   */
  boolean deploySystemApps() {
    try {
      Iterator serverIterator = this.servers.iterator();

      while (serverIterator.hasNext()) {
        AbstractCommand.ServerDef serverDef = (AbstractCommand.ServerDef)serverIterator.next();
        deployManagementApp(serverDef.name);
        deployManagementConsoleApp(serverDef.name);
        deployClientLauncher(serverDef.name);
        deployPublicApp(serverDef.name);
      }
      return true;
    }
    catch (Exception e) {
      log.error("Failed to deploy system apps. Exception = <classname=" + e.getClass().getName() + ", msg=" + e.getMessage() + ">");
    }return false;
  }

  /**
   * Skips everything only when both jsr77 flags are "true". Otherwise each enabled application
   * gets management/<app>/initial holding its .tda from serverInstallLibDir, plus an
   * active.properties in the <app> directory that names "initial" as the active version.
   */
  void deployManagementApp(String serverName)
    throws Exception
  {
    if (("true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77ejb", "false"))) && 
      ("true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77http", "false"))))
    {
      return;
    }
    log.info("Predeploying J2EE management applications to server: " + serverName);

    // Paths here start from installDir rather than domainDir. Both point to the same place,
    // because createDirectories builds domainDir as new File(installDir).
    File applicationRepositoryDir = new File(this.installDir, "applicationrepository");
    File serverDir = new File(applicationRepositoryDir, serverName);
    createDirectory(serverDir);

    File sysContainerDir = new File(serverDir, "management");
    createDirectory(sysContainerDir);

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77ejb", "false")))
    {
      File appDir = new File(sysContainerDir, "jsr77");
      createDirectory(appDir);
      File versionDir = new File(appDir, "initial");
      createDirectory(versionDir);
      createActiveProperties(appDir, "initial");
      if (log.isDebugEnabled()) {
        log.debug("copying jsr77.tda");
      }
      File fromFile = new File(this.serverInstallLibDir, "jsr77.tda");
      File toFile = new File(versionDir, "jsr77.tda");
      copy(fromFile, toFile);
    }

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77http", "false")))
    {
      File appDir = new File(sysContainerDir, "httpmejb");
      createDirectory(appDir);
      File versionDir = new File(appDir, "initial");
      createDirectory(versionDir);
      createActiveProperties(appDir, "initial");
      if (log.isDebugEnabled()) {
        log.debug("copying httpmejb.tda");
      }
      File fromFile = new File(this.serverInstallLibDir, "httpmejb.tda");
      File toFile = new File(versionDir, "httpmejb.tda");
      copy(fromFile, toFile);
    }
  }

  /**
   * Lays out console/console/initial/console.tda with its active.properties, unless
   * disable.systemapp.console is "true". The same flag decides in createDefaultKernlets whether a
   * console system container is registered.
   */
  void deployManagementConsoleApp(String serverName)
    throws Exception
  {
    if ("true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.console", "false")))
      return;

    log.info("Predeploying J2EE management console to server: " + serverName);

    File applicationRepositoryDir = new File(this.installDir, "applicationrepository");
    File serverDir = new File(applicationRepositoryDir, serverName);
    createDirectory(serverDir);
    File sysContainerDir = new File(serverDir, "console");
    createDirectory(sysContainerDir);
    File appDir = new File(sysContainerDir, "console");
    createDirectory(appDir);
    File versionDir = new File(appDir, "initial");
    createDirectory(versionDir);
    createActiveProperties(appDir, "initial");
    if (log.isDebugEnabled()) {
      log.debug("copying console.tda");
    }
    File fromFile = new File(this.serverInstallLibDir, "console.tda");
    File toFile = new File(versionDir, "console.tda");
    copy(fromFile, toFile);
  }

  /**
   * Same layout under clientlauncher/clientlauncher. The source archive clientlauncher-server.tda
   * is stored under the name clientlauncher.tda.
   */
  void deployClientLauncher(String serverName)
    throws Exception
  {
    if ("true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.clientlauncher", "false")))
      return;

    log.info("Predeploying Obnefen ClientLauncher to server: " + serverName);

    File applicationRepositoryDir = new File(this.installDir, "applicationrepository");
    File serverDir = new File(applicationRepositoryDir, serverName);
    createDirectory(serverDir);
    File sysContainerDir = new File(serverDir, "clientlauncher");
    createDirectory(sysContainerDir);
    File appDir = new File(sysContainerDir, "clientlauncher");
    createDirectory(appDir);
    File versionDir = new File(appDir, "initial");
    createDirectory(versionDir);
    createActiveProperties(appDir, "initial");
    if (log.isDebugEnabled()) {
      log.debug("copying clientlauncher-server.tda");
    }
    File fromFile = new File(this.serverInstallLibDir, "clientlauncher-server.tda");
    File toFile = new File(versionDir, "clientlauncher.tda");
    copy(fromFile, toFile);
  }

  /**
   * No flag disables this entry, which matches the public system container that
   * createDefaultKernlets registers every time.
   */
  void deployPublicApp(String serverName)
    throws Exception
  {
    log.info("Predeploying public web application to server: " + serverName);

    File applicationRepositoryDir = new File(this.installDir, "applicationrepository");
    File serverDir = new File(applicationRepositoryDir, serverName);
    createDirectory(serverDir);
    File sysContainerDir = new File(serverDir, "public");
    createDirectory(sysContainerDir);
    File appDir = new File(sysContainerDir, "public");
    createDirectory(appDir);
    File versionDir = new File(appDir, "initial");
    createDirectory(versionDir);
    createActiveProperties(appDir, "initial");
    if (log.isDebugEnabled()) {
      log.debug("copying public.tda");
    }
    File fromFile = new File(this.serverInstallLibDir, "public.tda");
    File toFile = new File(versionDir, "public.tda");
    copy(fromFile, toFile);
  }

  /**
   * Writes dir/active.properties holding the single key active. Example: activeVersion "initial"
   * produces a line active=initial, after the comment header and the date line that
   * Properties.store writes. Errors raised while writing propagate to the caller; errors raised
   * while closing are ignored.
   */
  void createActiveProperties(File dir, String activeVersion) throws Exception {
    Properties props = new Properties();
    props.put("active", activeVersion);
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    try {
      fos = new FileOutputStream(new File(dir, "active.properties"));
      bos = new BufferedOutputStream(fos);
      props.store(bos, "Do not modify this file, it is auto generated");
    } finally {
      // The buffered stream is closed first so that its buffered bytes reach fos before fos itself
      // is closed.
      if (bos != null) {
        try {
          bos.close();
        }
        catch (Exception e)
        {
        }

      }

      if (fos != null)
        try {
          fos.close();
        }
        catch (Exception e)
        {
        }
    }
  }

  /**
   * Switches the preferences machinery, JVM-wide, to the file-system factory rooted at
   * preferences/systemPrefs. This sets both a system property and the manager's factory, so any
   * later preference access in the same JVM uses this store. preferencesDir comes from
   * createDirectories, which must run first. Any exception is logged with its stack trace and
   * returns false.
   */
  boolean createPreferences()
  {
    log.info("Creating preferences");
    System.setProperty("obnefen.prefs.factory", "com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory");
    ObnefenPreferencesManager.setPreferencesFactory("com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory");
    FileSystemBasedObnefenPreferences.setSystemRootDir(new File(this.preferencesDir, "systemPrefs"));

    try
    {
      // The domain node is written only when a new domain is created. Added servers are attached
      // to the existing domain's node.
      if (this.commandType != ADD_SERVER_TO_DOMAIN)
        createDomainPreferences(this.domainName);

      Iterator serverIterator = this.servers.iterator();

      while (serverIterator.hasNext()) {
        AbstractCommand.ServerDef serverDef = (AbstractCommand.ServerDef)serverIterator.next();
        createServerPreferences(this.domainName, serverDef);
      }
      return true;
    }
    catch (Exception e) {
      log.error("Failed to generate preferences. Exception=<classname=" + e.getClass().getName() + ", msg=" + 
        e.getMessage() + ">");

      e.printStackTrace();
    }

    return false;
  }

  /**
   * Creates com.obnefen.eas/domains/<domain> with an empty servers child. It stores
   * activeDomainManager only when getDomainManagerServer() returns non-null, and domainType only
   * for a clustered domain. A null name is logged and nothing is written. flush() on the
   * com.obnefen.eas node persists the new subtree.
   */
  protected void createDomainPreferences(String domainName) throws BackendStoreException
  {
    log.info("Creating domain definition. Domain name: " + domainName + ", Domain type: " + 
      getCommandType());

    if (domainName == null) {
      log.error("domain name must not be empty");
      return;
    }

    ObnefenPreferences systemPrefs = ObnefenPreferencesManager.systemRoot();
    ObnefenPreferences easPrefs = systemPrefs.node("com.obnefen.eas");
    ObnefenPreferences domainsPrefs = easPrefs.node("domains");
    ObnefenPreferences thisDomain = domainsPrefs.node(domainName);

    String domainManagerServer = getDomainManagerServer();
    if (domainManagerServer != null) {
      thisDomain.put("activeDomainManager", domainManagerServer);
    }
    if (getCommandType().equals(DOMAIN_WITH_CLUSTERS)) {
      thisDomain.put("domainType", "Domain with clusters");
    }
    thisDomain.node("servers");

    easPrefs.flush();
  }

  /**
   * Creates domains/<domain>/servers/<server> with its kernel class, server name and domain name,
   * syncs it, and then builds the default kernlet tree beneath it. It finally reads the domain's
   * stored domainType; in add-server mode that value comes from the existing domain's store.
   */
  protected void createServerPreferences(String domainName, AbstractCommand.ServerDef serverDef)
    throws BackendStoreException
  {
    String serverName = serverDef.name;
    ObnefenPreferences systemPrefs = ObnefenPreferencesManager.systemRoot();

    String serversPath = "com.obnefen.eas/domains/" + domainName + "/servers";
    ObnefenPreferences thisDomainServers = systemPrefs.node(serversPath);

    ObnefenPreferences thisServer = thisDomainServers.node(serverName);

    thisServer.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
    thisServer.put("servername", serverName);
    thisServer.put("domainname", domainName);
    thisServer.sync();
    thisServer.node("kernlets");
    createDefaultKernlets(thisServer);

    String domainPath = "com.obnefen.eas/domains/" + domainName;

    ObnefenPreferences thisDomain = ObnefenPreferencesManager.systemRoot().node(domainPath);

    // Example: a stored domainType of "Domain with clusters" sets serverDef.isInClusterDomain to
    // true. setupScriptGenerator later reads that flag. Any other value, or none, leaves the flag
    // as it was.
    String domainType = thisDomain.get("domainType", null);
    if ((domainType != null) && (domainType.equals("Domain with clusters")))
      serverDef.isInClusterDomain = true;
  }

  /**
   * Fills the server's kernlets subtree, adding each kernlet through createKernlet with its class
   * name and settings. Most kernlets are always added. JMS, AutoDeploy, several system containers
   * and the enabled flag of the embedded database depend on disable.* options, and the HTTP
   * endpoints and the embedded database port come from the options as well.
   */
  private void createDefaultKernlets(ObnefenPreferences root)
  {
    // Defines five named thread pools. Only the two CORBA pools are given a maxThreadCount.
    ObnefenPreferences prefs = createKernlet(root, "ThreadPool", "com.obnefen.eas.threadpool.ThreadPoolKernlet");
    ObnefenPreferences threadPools = prefs.node("threadpools");
    ObnefenPreferences threadPool = threadPools.node("DefaultThreadPool");
    threadPool.put("name", "DefaultThreadPool");
    threadPool.put("description", "Default ThreadPool used by the server");

    threadPool = threadPools.node("DefaultHTTPThreadPool");
    threadPool.put("name", "DefaultHTTPThreadPool");
    threadPool.put("description", "Default ThreadPool used by the server for HTTP");

    threadPool = threadPools.node("DefaultJMSThreadPool");
    threadPool.put("name", "DefaultJMSThreadPool");
    threadPool.put("description", "Default ThreadPool used by the server for JMS");

    threadPool = threadPools.node("DefaultCORBAThreadPool");
    threadPool.put("name", "DefaultCORBAThreadPool");
    threadPool.put("description", "Default ThreadPool used by the server for CORBA");
    threadPool.put("maxThreadCount", "50");

    threadPool = threadPools.node("DefaultCORBAAcceptorThreadPool");
    threadPool.put("name", "DefaultCORBAAcceptorThreadPool");
    threadPool.put("description", "Default ThreadPool used by the server for CORBA Acceptor");
    threadPool.put("maxThreadCount", "100");

    prefs = createKernlet(root, "RecoveryManager", "com.obnefen.eas.recovery.RecoveryKernlet");
    prefs.put("dir", "recovery");

    prefs = createKernlet(root, "DomainManager", "com.obnefen.eas.domainmanager.kernlet.DomainManagerKernlet");

    prefs.put("customServiceClassnames", "com.obnefen.eas.domainmanager.applicationrepository.DomainManagerService");

    createKernlet(root, "ManagementKernlet", "com.obnefen.eas.management.kernlet.ManagementKernlet");

    prefs = createKernlet(root, "NamingKernlet", "com.obnefen.eas.naming.COSINSBasedNamingModule");

    prefs.putBoolean("hostExternalNamingManager", true);
    prefs.putBoolean("cosBinding", true);

    createKernlet(root, "ServerBus", "com.obnefen.eas.serverbus.kernlet.ServerBusKernlet");

    prefs = createKernlet(root, "EmbeddedDB", "com.obnefen.eas.hsqldb.HSQLDBKernlet");
    // When disable.embeddeddb is "true", the kernlet is still registered but stored with enabled
    // set to false.
    if ("true".equalsIgnoreCase(this.configuration.getProperty("disable.embeddeddb", "false"))) {
      prefs.putBoolean("enabled", false);
    }
    // The port is stored as an int only when embeddeddb.port parses. Example: "9002" stores port
    // 9002. A non-numeric value is silently ignored, so no port key is written.
    if (this.configuration.getProperty("embeddeddb.port", null) != null) {
      try {
        int embeddedDBPort = Integer.parseInt(this.configuration.getProperty("embeddeddb.port"));
        prefs.putInt("port", embeddedDBPort);
      }
      catch (NumberFormatException e)
      {
      }
    }
    prefs = createKernlet(root, "JTS", "com.obnefen.eas.jts.JTSKernlet");
    prefs.put("JTSName", "com/obnefen/JTS");

    prefs = createKernlet(root, "JTA", "com.obnefen.eas.jta.JTAKernlet");
    prefs.put("JTSName", "com/obnefen/JTS");

    createKernlet(root, "Repository", "com.obnefen.eas.repository.RepositoryModule");

    // The security kernlet gets three realm nodes: the file-based default plus two demo realms
    // whose settings are fixed in code. The ad-demo realm names "default" as its fallback realm.
    prefs = createKernlet(root, "Security", "com.obnefen.eas.security.SecurityModule");

    ObnefenPreferences realms = prefs.node("realms");
    ObnefenPreferences realm = realms.node("default");
    realm.put("realmClass", "com.obnefen.eas.security.FileBasedEASRealm");
    realm.put("description", "The default internal file based security realm.");

    realm = realms.node("ldap-demo");

    realm.put("realmClass", "com.obnefen.eas.security.auth.service.LDAPRealm");

    realm.put("description", "LDAP based demo realm.");

    realm.put("providerURL", "ldap://localhost:389/dc=demo,dc=example");

    realm.put("userBaseDN", "ou=People,dc=demo,dc=example");

    realm.put("userNameAttribute", "cn");

    realm.put("groupBaseDN", "ou=Groups");

    realm.put("groupNameAttribute", "cn");

    realm.put("groupMemberAttribute", "member");

    realm.put("fallbackToDefaultFilebasedRealm", "");

    realm = realms.node("ad-demo");

    realm.put("realmClass", "com.obnefen.eas.security.auth.service.ActiveDirectoryRealm");

    realm.put("description", "Active Directory over LDAP demo realm.");

    realm.put("logonDomain", "demo");
    realm.put("providerURL", "ldap://localhost:389/");

    realm.put("userBaseDN", "OU=User administration,DC=demo,DC=example");

    realm.put("userNameAttribute", "sAMAccountName");

    realm.put("groupBaseDN", "OU=Groups,DC=demo,DC=example");

    realm.put("groupNameAttribute", "cn");

    realm.put("groupMemberAttribute", "member");

    realm.put("searchUserSubtree", "true");

    realm.put("fallbackToDefaultFilebasedRealm", "default");

    realm.put("acceptBlankPassword", "false");

    // The keystore paths are the relative names of the files that copyServerFiles places in
    // servers/<name>/config.
    ObnefenPreferences keystoresNode = prefs.node("keystores");

    ObnefenPreferences defaultKeystoreNode = keystoresNode.node("defaultkeystore");
    ObnefenPreferences defaultTruststoreNode = keystoresNode.node("defaulttruststore");

    defaultKeystoreNode.put("path", "keystore.jks");
    defaultKeystoreNode.put("local", "true");
    defaultKeystoreNode.put("isTrustStore", "false");

    defaultTruststoreNode.put("path", "cacerts.jks");
    defaultTruststoreNode.put("local", "true");
    defaultTruststoreNode.put("isTrustStore", "true");

    // Fixed TLS settings. The algorithm lists are stored as space-separated strings.
    ObnefenPreferences sslNode = prefs.node("ssl");
    sslNode.put("obnefen.security.keymanager", "SunX509");
    sslNode.put("obnefen.ssl.protocol", "TLS");
    sslNode.put("obnefen.ssl.require_confidentiality", "false");
    sslNode.put("obnefen.ssl.require_integrity", "false");
    sslNode.put("obnefen.ssl.require_trust_in_server", "false");
    sslNode.put("obnefen.ssl.require_trust_in_client", "false");
    sslNode.put("obnefen.ssl.key_exchange", "RSA ECDHE_RSA DHE_RSA");

    sslNode.put("obnefen.ssl.hash", "SHA256 SHA384");
    sslNode.put("obnefen.ssl.crypt", "AES_128_GCM AES_256_GCM");

    // Four endpoints are created under HTTP/endpoints. When no options are given they use HTTP
    // ports 8080 (default and RMI), 8090 (console) and 8070 (JSR77), with 8443 as every HTTPS
    // port.
    prefs = createKernlet(root, "HTTP", "com.obnefen.eas.http.HTTPKernlet");
    prefs = prefs.node("endpoints");

    ObnefenPreferences defaultEndpoint = prefs.node("DEFAULT_ENDPOINT");
    defaultEndpoint.put("name", "DEFAULT_ENDPOINT");
    defaultEndpoint.put("httpEnabled", this.configuration.getProperty("httpendpoint.default.http.enabled", "true"));

    defaultEndpoint.put("httpPort", this.configuration.getProperty("httpendpoint.default.http.port", "8080"));

    defaultEndpoint.put("httpsEnabled", this.configuration.getProperty("httpendpoint.default.https.enabled", "true"));

    defaultEndpoint.put("httpsPort", this.configuration.getProperty("httpendpoint.default.https.port", "8443"));

    defaultEndpoint.put("ajpv13Enabled", this.configuration.getProperty("httpendpoint.default.ajp.enabled", "false"));

    defaultEndpoint.put("description", "Default HTTP Endpoint");

    // The RMI endpoint reads the same httpendpoint.default.* keys as the default endpoint but uses
    // a different HTTPS default. With no options, DEFAULT_ENDPOINT has HTTPS enabled and
    // RMI_CLASS_DOWNLOADING does not. Setting httpendpoint.default.https.enabled=true enables
    // HTTPS on both.
    ObnefenPreferences rmiEndpoint = prefs.node("RMI_CLASS_DOWNLOADING");
    rmiEndpoint.put("name", "RMI_CLASS_DOWNLOADING");
    rmiEndpoint.put("httpEnabled", this.configuration.getProperty("httpendpoint.default.http.enabled", "true"));

    rmiEndpoint.put("httpPort", this.configuration.getProperty("httpendpoint.default.http.port", "8080"));

    rmiEndpoint.put("httpsEnabled", this.configuration.getProperty("httpendpoint.default.https.enabled", "false"));

    rmiEndpoint.put("httpsPort", this.configuration.getProperty("httpendpoint.default.https.port", "8443"));

    rmiEndpoint.put("ajpv13Enabled", this.configuration.getProperty("httpendpoint.default.ajp.enabled", "false"));

    rmiEndpoint.put("description", "RMI class downloading endpoint");

    ObnefenPreferences consoleEndpoint = prefs.node("CONSOLE_ENDPOINT");
    consoleEndpoint.put("name", "CONSOLE_ENDPOINT");
    consoleEndpoint.put("httpEnabled", this.configuration.getProperty("httpendpoint.console.http.enabled", "true"));

    consoleEndpoint.put("httpPort", this.configuration.getProperty("httpendpoint.console.http.port", "8090"));

    consoleEndpoint.put("httpsEnabled", this.configuration.getProperty("httpendpoint.console.https.enabled", "true"));

    consoleEndpoint.put("httpsPort", this.configuration.getProperty("httpendpoint.console.https.port", "8443"));

    consoleEndpoint.put("ajpv13Enabled", this.configuration.getProperty("httpendpoint.console.ajp.enabled", "false"));

    consoleEndpoint.put("description", "Management Console HTTP Endpoint");

    ObnefenPreferences jsr77Endpoint = prefs.node("JSR77_ENDPOINT");
    jsr77Endpoint.put("name", "JSR77_ENDPOINT");
    jsr77Endpoint.put("httpEnabled", this.configuration.getProperty("httpendpoint.jsr77.http.enabled", "true"));

    jsr77Endpoint.put("httpPort", this.configuration.getProperty("httpendpoint.jsr77.http.port", "8070"));

    jsr77Endpoint.put("httpsEnabled", this.configuration.getProperty("httpendpoint.jsr77.https.enabled", "false"));

    jsr77Endpoint.put("httpsPort", this.configuration.getProperty("httpendpoint.jsr77.https.port", "8443"));

    jsr77Endpoint.put("ajpv13Enabled", this.configuration.getProperty("httpendpoint.jsr77.ajp.enabled", "false"));

    jsr77Endpoint.put("description", "JSR77 MEJB HTTP Endpoint");

    createKernlet(root, "TCP", "com.obnefen.eas.tcp.TCPKernlet");

    createKernlet(root, "EJB Timer", "com.obnefen.eas.ejbtimer.EjbTimerKernlet");

    // System containers are created by passing the SystemManager node as the parent, so they land
    // under SystemManager/kernlets/<name>. The management container is registered unless both
    // jsr77 flags are "true", the same rule deployManagementApp follows. Only the management,
    // console and public containers get runLevel 8.
    prefs = createKernlet(root, "SystemManager", "com.obnefen.eas.systemcontainer.DefaultSystemManager");

    if ((!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77ejb", "false"))) || 
      (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.jsr77http", "false"))))
    {
      ObnefenPreferences sysContainer = createKernlet(prefs, "management", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
      sysContainer.put("containerName", "management");
      sysContainer.put("description", "System container for the JSR77 Management EJB");
      sysContainer.put("runLevel", "8");
    }

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.console", "false")))
    {
      ObnefenPreferences sysContainer = createKernlet(prefs, "console", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
      sysContainer.put("containerName", "console");
      sysContainer.put("description", "System container for the Obnefen T4 Management console");
      sysContainer.put("runLevel", "8");
    }

    ObnefenPreferences sysContainer = createKernlet(prefs, "public", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
    sysContainer.put("containerName", "public");
    sysContainer.put("description", "System container for the inplace deployed public test application");
    sysContainer.put("runLevel", "8");

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.clientlauncher", "false")))
    {
      sysContainer = createKernlet(prefs, "clientlauncher", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
      sysContainer.put("containerName", "clientlauncher");
      sysContainer.put("description", "System container for the server part of the client launcher system");
    }

    // The "default" container depends on disable.systemapp.default, a flag no other step in this
    // class reads.
    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.default", "false"))) {
      sysContainer = createKernlet(prefs, "default", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
      sysContainer.put("containerName", "default");
      sysContainer.put("description", "System container for the default web application");
    }

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.autodeploy", "false"))) {
      sysContainer = createKernlet(prefs, "autodeploy", "com.obnefen.eas.systemcontainer.DefaultSystemContainer");
      sysContainer.put("containerName", "autodeploy");
      sysContainer.put("description", "System container for the autodeploy directory");
    }

    // The JDBC pool kernlet loads its data sources on startup and receives the default pool
    // definition.
    prefs = createKernlet(root, "JDBCPool", "com.obnefen.eas.jdbcpool.JdbcPoolKernlet");

    prefs.putBoolean("loadDataSourcesOnStartup", true);

    createDefaultJdbcPool(prefs);

    prefs = createKernlet(root, "ORB", "com.obnefen.eas.orb.DefaultOrbKernlet");
    // The ORB initializers are stored as one colon-separated list of class names.
    prefs.put("orbInitializerClasses", 
      "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.csi.CSILoader:com.obnefen.rmi.impl.RMIInterceptor:com.obnefen.eas.naming.corba.Loader:com.obnefen.eas.jta.CurrentImplRegistrar:com.obnefen.rmi.impl.RMIClusteringInterceptor");

    createKernlet(root, "LOG", "com.obnefen.eas.log.Log4jKernlet");

    // When disable.jms is "true", neither the JMS kernlet nor its default connection factories are
    // written.
    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.jms", "false"))) {
      prefs = createKernlet(root, "JMS", "com.obnefen.eas.jms.JMSKernlet");
      createDefaultJMSFactories(prefs);
    }

    createKernlet(root, "Mail", "com.obnefen.eas.mail.MailResourceKernlet");

    if (!"true".equalsIgnoreCase(this.configuration.getProperty("disable.systemapp.autodeploy", "false"))) {
      createKernlet(root, "AutoDeploy", "com.obnefen.eas.autodeploy.AutoDeployKernlet");
    }
    createKernlet(root, "AppClientAdmin", "com.obnefen.eas.appclientadmin.server.AppClientAdminKernlet");

    createKernlet(root, "StatisticsKernlet", "com.obnefen.eas.management3.kernlet.StatisticsKernlet");
  }

  /**
   * Adds parent/kernlets/<name> with kernlet.classname set and returns that node, so callers can
   * add settings to it or nest further kernlets under it.
   */
  private ObnefenPreferences createKernlet(ObnefenPreferences parent, String name, String kernletClassname)
  {
    ObnefenPreferences kernlets = parent.node("kernlets");
    ObnefenPreferences result = kernlets.node(name);
    result.put("kernlet.classname", kernletClassname);
    return result;
  }

  /**
   * Builds poolDef with three children. dataSources holds two driver definitions. poolEntries
   * holds SystemDB and ObnefenDB, both pointing at the internal data source's JNDI name.
   * cmpTypeMappings holds one mapping per database dialect.
   */
  protected void createDefaultJdbcPool(ObnefenPreferences jdbcKernletPrefs)
  {
    ObnefenPreferences poolDef = jdbcKernletPrefs.node("poolDef");
    ObnefenPreferences dataSources = poolDef.node("dataSources");
    ObnefenPreferences poolEntries = poolDef.node("poolEntries");
    ObnefenPreferences cmpTypeMappings = poolDef.node("cmpTypeMappings");

    ObnefenPreferences dataSourceProperties = createDataSource(dataSources, "InternalDB", 
      "Embedded HSQLDB", "jdbc/InternalHypersonicDB", 
      "HyperSonic", "org.hsqldb.jdbcDriver");

    String embeddedDBPort = this.configuration.getProperty("embeddeddb.port", null);
    dataSourceProperties.put("url", "jdbc:hsqldb:hsql://localhost" + (embeddedDBPort != null ? ":" + embeddedDBPort : ""));
    dataSourceProperties.put("user", "sa");
    dataSourceProperties.put("password", "");
    dataSourceProperties.put("jdbc.get_column_name", "false");

    // The second data source is registered with a fixed URL, user and password written in code;
    // none of them is read from configuration.
    dataSourceProperties = createDataSource(dataSources, "PostgreSQL", 
      "PostgreSQL driver", "jdbc/PhysicalPostgreSQLDB", 
      "PostgreSQL", "org.postgresql.Driver");

    dataSourceProperties.put("url", "jdbc:postgresql://server_name:5432/database_name");
    dataSourceProperties.put("user", "username");
    dataSourceProperties.put("password", "password");

    ObnefenPreferences poolEntry = poolEntries.node("SystemDB");
    poolEntry.put("description", "SystemDB, pool used by internally by the Obnefen server");
    poolEntry.putInt("maxConnections", 0);
    poolEntry.put("dataSourceJndiName", "jdbc/InternalHypersonicDB");
    poolEntry.put("jndiName", "jdbc/SystemDB");
    poolEntry = poolEntries.node("ObnefenDB");
    poolEntry.put("description", "ObnefenDB, default datasource for CMP beans");
    poolEntry.putInt("maxConnections", 0);
    poolEntry.put("dataSourceJndiName", "jdbc/InternalHypersonicDB");
    poolEntry.put("jndiName", "jdbc/ObnefenDB");

    // Each mapping has a description and a map child. The map's keys are either Java class names,
    // mapped to column types, or query functions written as name(arity), mapped to templates where
    // ?n stands for the nth argument. Example: one dialect maps locate(2) to INSTR (?2, ?1), which
    // swaps the argument order.
    ObnefenPreferences mapping = cmpTypeMappings.node("HyperSonic");
    mapping.put("description", "Default Mapping for HyperSonic");

    ObnefenPreferences map = mapping.node("map");

    map.put("java.lang.Boolean", "BIT");
    map.put("java.lang.Integer", "INT");
    map.put("java.lang.Float", "FLOAT");
    map.put("java.lang.Double", "DOUBLE");
    map.put("java.math.BigDecimal", "DOUBLE");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "SMALLINT");
    map.put("java.lang.Byte", "TINYINT");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "LONGVARCHAR");
    map.put("java.util.Date", "TIMESTAMP");
    map.put("java.sql.Date", "TIMESTAMP");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "VARBINARY");

    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LEN (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("MicrosoftSQLServer");
    mapping.put("description", "Default Mapping for Microsoft SQL Server 6.0 and above");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "INTEGER");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "FLOAT");
    map.put("java.lang.Double", "FLOAT");
    map.put("java.math.BigDecimal", "FLOAT");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "INTEGER");
    map.put("java.lang.Byte", "INTEGER");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR(4000)");
    map.put("java.util.Date", "DATETIME");
    map.put("java.sql.Date", "DATETIME");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "VARBINARY(4000)");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LEN (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("Cloudscape");
    mapping.put("description", "Default Mapping for Cloudscape");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "INTEGER");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "FLOAT");
    map.put("java.lang.Double", "FLOAT");
    map.put("java.math.BigDecimal", "FLOAT");
    map.put("java.lang.Long", "LONGINT");
    map.put("java.lang.Short", "INTEGER");
    map.put("java.lang.Byte", "INTEGER");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR(2000)");
    map.put("java.util.Date", "TIMESTAMP");
    map.put("java.sql.Date", "TIMESTAMP");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "BIT VARYING (8192)");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LEN (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("Oracle");
    mapping.put("description", "Default Mapping for Oracle");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "NUMBER(1, 0)");
    map.put("java.lang.Integer", "NUMBER(10, 0)");
    map.put("java.lang.Float", "REAL");
    map.put("java.lang.Double", "NUMBER(25, 15)");
    map.put("java.math.BigDecimal", "NUMBER(25, 15)");
    map.put("java.lang.Long", "NUMBER(19, 0)");
    map.put("java.lang.Short", "NUMBER(5, 0)");
    map.put("java.lang.Byte", "NUMBER(3, 0)");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR2(1500)");
    map.put("java.util.Date", "DATE");
    map.put("java.sql.Date", "DATE");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "BLOB");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 || ?2)");
    map.put("length(1)", "LENGTH (?1)");
    map.put("locate(2)", "INSTR (?2, ?1)");
    map.put("locate(3)", "INSTR (?2, ?1, ?3)");
    map.put("mod(2)", "MOD(?1, ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTR (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("SyBase");
    mapping.put("description", "Default Mapping for SyBase");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "BIT");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "REAL");
    map.put("java.lang.Double", "FLOAT");
    map.put("java.math.BigDecimal", "FLOAT");
    map.put("java.lang.Long", "INTEGER");
    map.put("java.lang.Short", "SMALLINT");
    map.put("java.lang.Byte", "TINYINT");
    map.put("java.lang.Character", "NCHAR");
    map.put("java.lang.String", "TEXT");
    map.put("java.util.Date", "DATETIME");
    map.put("java.sql.Date", "DATETIME");
    map.put("java.sql.Timestamp", "SMALLDATETIME");
    map.put("java.io.Serializable", "IMAGE");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LEN (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");

    // This dialect's map has no java.math.BigDecimal entry, and the MySQL map below has no
    // function entries.
    mapping = cmpTypeMappings.node("DB2");
    mapping.put("description", "Default Mapping for DB2");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "INTEGER");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "REAL");
    map.put("java.lang.Double", "DOUBLE");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "SMALLINT");
    map.put("java.lang.Byte", "INTEGER");
    map.put("java.lang.Character", "CHAR(1)");
    map.put("java.lang.String", "LONG VARCHAR");
    map.put("java.util.Date", "DATE");
    map.put("java.sql.Date", "DATE");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "LONG VARCHAR FOR BIT DATA");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LEN (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("MySQL");
    mapping.put("description", "Default Mapping for MySQL");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "BOOL");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "FLOAT");
    map.put("java.lang.Double", "DOUBLE");
    map.put("java.math.BigDecimal", "DOUBLE");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "SMALLINT");
    map.put("java.lang.Byte", "TINYINT");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR(200)");
    map.put("java.util.Date", "DATETIME");
    map.put("java.sql.Date", "DATETIME");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "MEDIUMBLOB");

    // This dialect is the only one with a java.sql.Time entry, and it has no sqrt(1) function.
    mapping = cmpTypeMappings.node("PointBase");
    mapping.put("description", "Default Mapping for PointBase");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "BOOLEAN");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "FLOAT(32)");
    map.put("java.lang.Double", "FLOAT(64)");
    map.put("java.math.BigDecimal", "FLOAT(64)");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "INTEGER");
    map.put("java.lang.Byte", "SMALLINT");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR(2000)");
    map.put("java.util.Date", "TIMESTAMP");
    map.put("java.sql.Date", "DATE");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.sql.Time", "TIME");
    map.put("java.io.Serializable", "BLOB");

    map.put("mod(2)", "MOD(?1, ?2)");
    map.put("locate(2)", "POSITION (?1 IN ?2)");
    map.put("substring(3)", "SUBSTRING (?1 FROM ?2 FOR ?3)");
    map.put("abs(1)", "ABS (?1)");
    map.put("length(1)", "LEN (?1)");
    map.put("concat(2)", "?1 || ?2");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");

    mapping = cmpTypeMappings.node("PostgreSQL");
    mapping.put("description", "Default Mapping for PostgreSQL");
    map = mapping.node("map");
    map.put("java.lang.Boolean", "INTEGER");
    map.put("java.lang.Integer", "INTEGER");
    map.put("java.lang.Float", "FLOAT");
    map.put("java.lang.Double", "FLOAT");
    map.put("java.lang.Long", "BIGINT");
    map.put("java.lang.Short", "SMALLINT");
    map.put("java.lang.Byte", "SMALLINT");
    map.put("java.lang.Character", "CHAR");
    map.put("java.lang.String", "VARCHAR");
    map.put("java.util.Date", "TIMESTAMP");
    map.put("java.sql.Date", "DATE");
    map.put("java.sql.Timestamp", "TIMESTAMP");
    map.put("java.io.Serializable", "BYTEA");
    map.put("abs(1)", "ABS (?1)");
    map.put("concat(2)", "(?1 + ?2)");
    map.put("length(1)", "LENGTH (?1)");
    map.put("locate(2)", "CHARINDEX (?1, ?2)");
    map.put("locate(3)", "CHARINDEX (?1, ?2, ?3)");
    map.put("mod(2)", "(?1 % ?2)");
    map.put("sqrt(1)", "SQRT (?1)");
    map.put("substring(3)", "SUBSTRING (?1, ?2, ?3)");
  }

  /**
   * Creates dataSources/<name> with a description, JNDI name and CMP mapping name, and a
   * dataSourceLoader child naming the generic loader and the driver class. It returns the
   * dataSourceProperties child, which the caller fills with url, user and password.
   */
  protected ObnefenPreferences createDataSource(ObnefenPreferences dataSources, String name, String desc, String jndiName, String mapping, String driverClass)
  {
    ObnefenPreferences dbpref = dataSources.node(name);
    dbpref.put("description", desc);
    dbpref.put("jndiName", jndiName);
    dbpref.put("cmpTypeMapping", mapping);

    ObnefenPreferences dataSourceLoader = dbpref.node("dataSourceLoader");
    dataSourceLoader.put("obnefen.loaderClassname", "com.obnefen.eas.jdbcpool.GenericDataSourceLoader");

    dataSourceLoader.put("class", driverClass);

    return dbpref.node("dataSourceProperties");
  }

  /**
   * Registers one queue and one topic connection factory under resource/connectionFactories. Both
   * have fixed credentials and JNDI names under jms/.
   */
  protected void createDefaultJMSFactories(ObnefenPreferences jmsKernletPrefs)
  {
    ObnefenPreferences resource = jmsKernletPrefs.node("resource");
    ObnefenPreferences factories = resource.node("connectionFactories");
    ObnefenPreferences factory = factories.node("jms_DefaultQueueConnectionFactory");
    factory.put("type", "javax.jms.QueueConnectionFactory");
    factory.put("description", "Default queue connection factory");
    factory.put("userName", "j2ee");
    factory.put("password", "j2ee");
    factory.put("jndiName", "jms/DefaultQueueConnectionFactory");

    factory = factories.node("jms_DefaultTopicConnectionFactory");
    factory.put("type", "javax.jms.TopicConnectionFactory");
    factory.put("description", "Default topic connection factory");
    factory.put("userName", "j2ee");
    factory.put("password", "j2ee");
    factory.put("jndiName", "jms/DefaultTopicConnectionFactory");
  }

  /**
   * Lower-cases the os.name system property and looks for "win". Example: "Windows Server" gives
   * true; "Linux" gives false.
   */
  public boolean shouldCreateServiceIni()
  {
    String osType = System.getProperty("os.name").toLowerCase();
    if (osType.indexOf("win") != -1) {
      return true;
    }
    return false;
  }

  public boolean createServiceIni()
  {
    return createSpecificServiceIni("service.ini", "service.ini");
  }

  /**
   * Reads the template from lib/javaservice/<template> under the install directory, replaces
   * tokens line by line, and writes the result to bin/service/<first server>/<destination> under
   * domainDir. Only servers.get(0) is used. The method returns true only after every line is
   * written and flushed, and false if directory creation throws or any IOException occurs.
   */
  public boolean createSpecificServiceIni(String template, String destination)
  {
    HashMap tokens = new HashMap();
    boolean result = false;
    prepareTokens(tokens);
    ArrayList inputLines = new ArrayList();
    ArrayList outputLines = new ArrayList();

    File javaServiceDir = new File(Util.getFile("obnefen.install.dir"), "lib");
    javaServiceDir = new File(javaServiceDir, "javaservice");
    File serviceIniTemplate = new File(javaServiceDir, template);

    String serverName = ((AbstractCommand.ServerDef)this.servers.get(0)).name;

    File serviceDir = new File(this.domainDir, "bin");
    serviceDir = new File(serviceDir, "service");
    serviceDir = new File(serviceDir, serverName);
    try
    {
      serviceDir.mkdirs();
    }
    catch (Exception e) {
      log.error("Exception creating directory for service.ini", e);
      return false;
    }

    File serviceIniFile = new File(serviceDir, destination);

    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter bw = null;
    try
    {
      fis = new FileInputStream(serviceIniTemplate);
      isr = new InputStreamReader(fis);
      br = new BufferedReader(isr);

      String line = "";
      // The whole template is read into memory before anything is written. Each line passes
      // through replaceToken, and output lines end with the platform line separator from
      // newLine().
      while (line != null) {
        line = br.readLine();
        if (line != null) {
          inputLines.add(line);
        }
      }

      Iterator inputIterator = inputLines.iterator();

      while (inputIterator.hasNext()) {
        line = (String)inputIterator.next();
        outputLines.add(replaceToken(tokens, line));
      }

      fos = new FileOutputStream(serviceIniFile);
      osw = new OutputStreamWriter(fos);
      bw = new BufferedWriter(osw);

      Iterator outputIterator = outputLines.iterator();

      while (outputIterator.hasNext()) {
        bw.write(outputIterator.next().toString());
        bw.newLine();
      }
      // The writer is flushed here because the finally block closes only the underlying file
      // streams, not the buffered writer.
      bw.flush();
      result = true;
    } catch (IOException e) {
      // An IOException leaves result false. The output file may already exist, either partly
      // written or empty.
      log.error("Exception caught creating service.ini", e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (Exception e)
        {
        }

      }

      if (fos != null)
        try {
          fos.close();
        }
        catch (Exception e)
        {
        }
    }
    return result;
  }

  /**
   * Builds the service.ini tokens for the first server. The paths use backslashes no matter what
   * the host is. Example: with domainDir C:\d and server s1, {STDOUT} becomes
   * C:\d\logs\s1\vm.stdout.log and {WORKINGDIR} becomes C:\d\logs\s1.
   */
  protected void prepareTokens(Map tokens)
  {
    String serverName = ((AbstractCommand.ServerDef)this.servers.get(0)).name;

    tokens.put("{STDOUT}", this.domainDir.getAbsolutePath() + "\\logs\\" + serverName + "\\vm.stdout.log");

    tokens.put("{STDERR}", this.domainDir.getAbsolutePath() + "\\logs\\" + serverName + "\\vm.stderr.log");

    tokens.put("{WORKINGDIR}", this.domainDir.getAbsolutePath() + "\\logs\\" + serverName);

    tokens.put("{TRIFORKDOMAINNAME}", this.domainName);
    tokens.put("{TRIFORKSERVERNAME}", serverName);
    tokens.put("{TRIFORKDOMAINDIR}", this.domainDir.getAbsolutePath());
  }

  // Replaces the first token found in the line; lines without a token are returned unchanged
  protected String replaceToken(Map tokens, String line)
  {
    try
    {
      // The tokens sit in a HashMap, so when a line holds several tokens, which one is replaced
      // depends on hash iteration order. Only the first occurrence of that token in the line is
      // replaced. Example: "out={STDOUT}" becomes "out=" followed by the stdout path.
      Iterator entryIterator = tokens.entrySet().iterator();

      while (entryIterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)entryIterator.next();

        String token = (String)entry.getKey();
        int index = line.indexOf(token);
        if (index == -1) {
          continue;
        }
        String newValue = (String)entry.getValue();

        return line.substring(0, index) + newValue + line.substring(index + token.length());
      }
    }
    catch (Exception e)
    {
      // Any exception, for example a non-String key or value, prints the stack trace and turns the
      // line into an empty string.
      e.printStackTrace();
      return "";
    }

    return line;
  }

  public void setDomainName(String name)
  {
    this.domainName = name;
  }

  /**
   * The directory is stored as a string; createDirectories turns it into domainDir.
   */
  public void setInstallDir(String name) {
    this.installDir = name;
  }

  /**
   * Servers are appended in call order. The first one added is the one used for the add-server log
   * line, for the service.ini path and for the service.ini tokens. isInClusterDomain is not set
   * here; createServerPreferences sets it later.
   */
  public void addServerDef(String serverName, boolean isDomainManager) {
    AbstractCommand.ServerDef serverDef = new AbstractCommand.ServerDef();
    serverDef.name = serverName;
    serverDef.isDomainManager = isDomainManager;

    this.servers.add(serverDef);
  }

  public String getCommandType() {
    return this.commandType;
  }
}
