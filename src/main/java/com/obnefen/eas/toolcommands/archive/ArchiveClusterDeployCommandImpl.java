/*
 * Deploys an archive to a cluster. An archive whose name does not end in ".tda" is first converted
 * and then bundled into a temporary ".tda" file. If the bundling logs any error, the run stops
 * there. The bundle is then deployed through the application repository MBean and optionally
 * activated. The cluster MBean supplies the system name, and deployment time, deployer and host
 * are stored as properties. Finally the command can stop and start that system. setClusterName
 * also sets the server name, which is what validate checks.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.applicationrepository.ServerBundle;
import com.obnefen.eas.api.tools.ArchiveClusterDeployCommand;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.StatAppender;
import com.obnefen.eas.toolcommands.system.SystemStartCommandImpl;
import com.obnefen.eas.toolcommands.system.SystemStopCommandImpl;
import com.obnefen.eas.util.ServerBundleStreamer;
import com.obnefen.eas.util.Util;
import com.obnefen.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.security.auth.Subject;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class ArchiveClusterDeployCommandImpl extends AbstractManagementCommand
  implements ArchiveClusterDeployCommand
{
  protected String appName;
  protected String version;
  protected boolean inplaceClient = false;
  protected boolean inplaceServer = false;
  /**
   * Activation, restart, XML validation and JSP compilation default to true; the last two are only
   * passed on to the bundle command.
   */
  protected boolean activation = true;
  protected boolean restart = true;
  protected boolean xmlValidation = true;
  protected boolean jspCompilation = true;
  protected String type;
  protected String descriptor;
  protected File bundleDir;
  protected boolean iiop = false;
  protected String clusterName;
  /**
   * After bundling, this points to the temporary ".tda" file rather than the caller's archive, so
   * every later step reads the bundle.
   */
  protected File inputArchive;
  /**
   * The value set by a caller is replaced during execute with the system container name reported
   * by the cluster.
   */
  protected String systemName;

  public void execute()
    throws Exception
  {
    File tmpFile = null;
    // With no application name given, it is cut from the archive name at the first dot, so
    // "shop.v2.ear" gives "shop"; a name with no dot is used whole.
    if (this.appName == null) {
      int dotidx = this.inputArchive.getName().indexOf(".");
      if (dotidx > -1)
        this.appName = this.inputArchive.getName().substring(0, dotidx);
      else
        this.appName = this.inputArchive.getName();
    }
    try {
      // An archive already ending in ".tda" skips conversion and bundling and is deployed as
      // given.
      if (!this.inputArchive.getName().endsWith(".tda")) {
        // The convert command runs on the original archive with overwrite off and silent on; the
        // bundle command below also reads that original file.
        ArchiveConvertCommandImpl archiveConvertCommand = new ArchiveConvertCommandImpl();
        archiveConvertCommand.setManagementCommandLog(getManagementCommandLog());
        archiveConvertCommand.setArchive(this.inputArchive);
        archiveConvertCommand.setOverwrite(false);
        archiveConvertCommand.setSilent(true);
        archiveConvertCommand.execute();

        File archiveFile = this.inputArchive;
        int dotidx = archiveFile.getName().lastIndexOf(".");
        // The extension is cut from the name, from the last dot on, e.g. "shop.ear" gives the prefix
        // "deploy_shop". createTempFile adds its own unique part and the ".tda" suffix. The
        // "deploy_" prefix keeps the name above the three-character minimum that createTempFile
        // requires.
        if (dotidx > -1)
          tmpFile = File.createTempFile(new StringBuffer().append("deploy_").append(archiveFile.getName().substring(0, dotidx)).toString(), ".tda");
        else {
          // With no dot the whole name is kept, so "shop" gives the prefix "deploy_shop".
          tmpFile = File.createTempFile(new StringBuffer().append("deploy_").append(archiveFile.getName()).toString(), ".tda");
        }
        this.inputArchive = tmpFile;
        if (this.commandLog.isDebugEnabled()) {
          this.commandLog.debug(new StringBuffer().append("Bundling ").append(archiveFile).append(" into ").append(tmpFile).toString());
        }

        // The appender is attached to the root category so it counts log events raised anywhere
        // during bundling. It is removed in the finally block below so it does not stay attached
        // if bundling throws.
        StatAppender logStat = new StatAppender();
        Category.getRoot().addAppender(logStat);

        ArchiveBundleCommandImpl archiveBundleCommand = new ArchiveBundleCommandImpl();
        archiveBundleCommand.setManagementCommandLog(getManagementCommandLog());
        archiveBundleCommand.setInputFile(archiveFile);
        archiveBundleCommand.setType(this.type);
        archiveBundleCommand.setIiop(this.iiop);
        archiveBundleCommand.setOutputFile(this.inputArchive);
        archiveBundleCommand.setDescriptorFile(this.descriptor);
        archiveBundleCommand.setXmlValidation(this.xmlValidation);
        archiveBundleCommand.setInplaceClient(this.inplaceClient);
        archiveBundleCommand.setInplaceServer(this.inplaceServer);
        archiveBundleCommand.setBundleDir(this.bundleDir);
        archiveBundleCommand.setJspCompilation(this.jspCompilation);

        try {
          archiveBundleCommand.execute();
        } finally {
          Category.getRoot().removeAppender(logStat);
        }

        // A single ERROR-level event ends execute without deploying; the outer finally still
        // deletes the temporary file.
        if (logStat.getLogCount(Priority.ERROR) > 0) {
          return;
        }
      }
      this.commandLog.info(new StringBuffer().append("Deploying application \"").append(this.appName).append("\" to cluster \"").append(getClusterName()).append("\"").toString());

      try
      {
        // Checked here because a ".tda" archive from the caller is not checked earlier. The
        // exception is caught below, logged, and the restart step still runs.
        if (!this.inputArchive.isFile()) {
          throw new FileNotFoundException(this.inputArchive.getPath());
        }
        ServerBundle serverBundle = new ServerBundleStreamer(this.inputArchive);
        ObjectName jsr77ClusterName = new ObjectName(new StringBuffer().append(getDomainName()).append(":j2eeType=Cluster,name=").append(getClusterName()).toString());
        // The cluster MBean names its system container. If the cluster is not registered,
        // InstanceNotFoundException reaches the outer catch, whose message shows the system name
        // as it stood then.
        String system = (String)getManagementEJB().invoke(jsr77ClusterName, "getSystemContainerName", new Object[0], new String[0]);
        setSystemName(system);
        DeploymentTarget dt = new DeploymentTargetImpl(getServerName(), this.systemName);

        ObjectName jsr77Name = new ObjectName(new StringBuffer().append(getDomainName()).append(":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository").toString());

        // Defaulting here means deploy, activate and setProperties all use the same version
        // string.
        if (this.version == null) {
          this.version = "default";
        }

        // Deploy comes before activate, so activation acts on the version just stored.
        getManagementEJB().invoke(jsr77Name, "deploy", new Object[] { dt, this.appName, this.version, serverBundle }, new String[] { DeploymentTarget.class.getName(), "java.lang.String", "java.lang.String", ServerBundle.class.getName() });

        if (this.activation) {
          getManagementEJB().invoke(jsr77Name, "activate", new Object[] { dt, this.appName, this.version }, new String[] { DeploymentTarget.class.getName(), "java.lang.String", "java.lang.String" });
        }

        // Stays null when there is no subject or it has no principals. Otherwise it ends as the
        // name of the last principal the set's iterator returns.
        String callerPrincipal = null;
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null) {
          Set principals = subject.getPrincipals();
          Iterator iter = principals.iterator();
          while (iter.hasNext()) {
            Principal principal = (Principal)iter.next();
            callerPrincipal = principal.getName();
          }

        }

        // The deployment time is stored as epoch milliseconds written as a decimal string.
        String currentTime = new StringBuffer().append(new Date().getTime()).toString();
        String[] key = { "Deployment time", "Deployer", "Deployment host" };
        String[] value = { currentTime, callerPrincipal, Util.getLocalHost() };
        // This overload takes keys and values as two String arrays paired by index, so entry 0 of
        // each forms "Deployment time".
        getManagementEJB().invoke(jsr77Name, "setProperties", new Object[] { dt, this.appName, this.version, key, value }, new String[] { DeploymentTarget.class.getName(), "java.lang.String", "java.lang.String", String[].class.getName(), String[].class.getName() });
      }
      catch (FileNotFoundException ex)
      {
        this.commandLog.error("", ex);
      }

      // The restart is done as a stop followed by a start. Each half runs only if its own validate
      // passes.
      if (this.restart) {
        SystemStopCommandImpl systemStopCommand = new SystemStopCommandImpl();
        systemStopCommand.setDomainName(getDomainName());
        systemStopCommand.setServerName(getServerName());
        systemStopCommand.setSystemName(getSystemName());
        systemStopCommand.setManagementEJB(getManagementEJB());
        systemStopCommand.setManagementCommandLog(getManagementCommandLog());
        if (systemStopCommand.validate()) {
          systemStopCommand.execute();
        }

        SystemStartCommandImpl systemStartCommand = new SystemStartCommandImpl();
        systemStartCommand.setDomainName(getDomainName());
        systemStartCommand.setServerName(getServerName());
        systemStartCommand.setSystemName(getSystemName());
        systemStartCommand.setManagementEJB(getManagementEJB());
        systemStartCommand.setManagementCommandLog(getManagementCommandLog());
        if (systemStartCommand.validate())
          systemStartCommand.execute();
      }
    } catch (InstanceNotFoundException ex)
    {
      this.commandLog.error(new StringBuffer().append("System name \"").append(getSystemName()).append("\" does not exist - please use \"obnefen system create\" to create a system").toString());
    }
    finally
    {
      // Runs on every exit, including the early return after bundling errors and any thrown
      // exception. A ".tda" archive supplied by the caller is never deleted, because tmpFile stays
      // null for it.
      if (tmpFile != null)
        tmpFile.delete();
    }
  }

  /**
   * Reads the whole file into memory by copying the file stream into a byte buffer. Both streams
   * are closed in the finally block even when the copy fails.
   */
  private byte[] loadArchive(File archiveFile) throws IOException
  {
    FileInputStream fis = null;
    ByteArrayOutputStream baos = null;
    try {
      fis = new FileInputStream(archiveFile);
      baos = new ByteArrayOutputStream();
      StreamUtil.copyStream(fis, baos);
      return baos.toByteArray();
    } finally {
      if (baos != null)
        baos.close();
      if (fis != null)
        fis.close();
    }
  }

  /**
   * Only the server name and the input archive are required. Application name, version and system
   * name are filled in by execute. The cluster name is not checked directly, but setClusterName
   * also sets the server name.
   */
  public boolean validate()
  {
    if ((getServerName() == null) || (getServerName().length() == 0)) {
      this.commandLog.error("Server name not specified");
      return false;
    }
    if (getInputArchive() == null) {
      this.commandLog.error("Input archive not specified");
      return false;
    }

    return true;
  }

  public boolean isActivation()
  {
    return this.activation;
  }

  public String getAppName()
  {
    return this.appName;
  }

  public File getBundleDir()
  {
    return this.bundleDir;
  }

  public String getDescriptor() {
    return this.descriptor;
  }

  public boolean isIiop() {
    return this.iiop;
  }

  public boolean isInplaceClient() {
    return this.inplaceClient;
  }

  public boolean isInplaceServer() {
    return this.inplaceServer;
  }

  public File getInputArchive() {
    return this.inputArchive;
  }

  public boolean isJspCompilation() {
    return this.jspCompilation;
  }

  public boolean isRestart() {
    return this.restart;
  }

  public String getClusterName() {
    return this.clusterName;
  }

  public String getType() {
    return this.type;
  }

  public String getVersion() {
    return this.version;
  }

  public boolean isXmlValidation() {
    return this.xmlValidation;
  }

  public void setActivation(boolean activation) {
    this.activation = activation;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setBundleDir(File bundleDir) {
    this.bundleDir = bundleDir;
  }

  public void setDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }

  public void setIiop(boolean iiop) {
    this.iiop = iiop;
  }

  public void setInplaceClient(boolean inplaceClient) {
    this.inplaceClient = inplaceClient;
  }

  public void setInplaceServer(boolean inplaceServer) {
    this.inplaceServer = inplaceServer;
  }

  public void setInputArchive(File inputArchive) {
    this.inputArchive = inputArchive;
  }

  public void setJspCompilation(boolean jspCompilation) {
    this.jspCompilation = jspCompilation;
  }

  public void setRestart(boolean restart) {
    this.restart = restart;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
    // Setting the cluster also sets the server name, so the DeploymentTarget and system commands
    // use the cluster name as the server. A later setServerName call would make the two differ.
    setServerName(clusterName);
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setXmlValidation(boolean xmlValidation) {
    this.xmlValidation = xmlValidation;
  }

  public String getSystemName()
  {
    return this.systemName;
  }

  public void setSystemName(String systemName) {
    this.systemName = systemName;
  }
}
