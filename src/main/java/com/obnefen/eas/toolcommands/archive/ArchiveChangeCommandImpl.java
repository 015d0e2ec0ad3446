/*
 * Applies changes to an application version that is already deployed on a system. It can activate
 * the version, push extra properties, and restart the system. Activation and properties go through
 * the file-based application repository MBean, reached by the management bean. The restart is
 * handed to a restart command that gets this command's domain, server, system name, management
 * bean and log. Callers fill the fields through the setters, call validate, then call execute. A
 * repository lookup that fails with InstanceNotFoundException is logged as a missing system rather
 * than thrown.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.tools.ArchiveChangeCommand;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.system.SystemRestartCommandImpl;

import java.io.File;
import java.security.Principal;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.security.auth.Subject;

public class ArchiveChangeCommandImpl extends AbstractManagementCommand
  implements ArchiveChangeCommand
{
  protected String appName;
  protected String version;
  /**
   * Activation and restart both default to true, so both steps run unless a caller turns them off.
   */
  protected boolean activation = true;
  protected boolean restart = true;
  protected String systemName;

  /**
   * When this is null or empty, execute skips the setProperties call.
   */
  protected Properties properties;

  public ArchiveChangeCommandImpl()
  {
  }

  public void execute()
    throws Exception
  {
    File tmpFile = null;
    try
    {
      String[] sa = new String[] {  };
      // The same target, built from the server name and this command's system name, is passed to
      // every repository call below.
      DeploymentTarget dt = new DeploymentTargetImpl(getServerName(), this.systemName);

      // The repository name is the domain name plus a fixed key, so domain "d" gives
      // "d:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository".
      ObjectName jsr77Name = new ObjectName(new StringBuffer().append(getDomainName()).append(":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository").toString());

      if (this.activation) {
        // The signature array must list the parameter types in argument order so the MBean server
        // can match the "activate" operation.
        getManagementEJB().invoke(jsr77Name, "activate", new Object[] { dt, this.appName, this.version }, new String[] { DeploymentTarget.class.getName(), "java.lang.String", "java.lang.String" });
      }

      Subject subject = SecurityContext.getSubject();
      if (subject != null) {
        Set principals = subject.getPrincipals();
        Iterator iter = principals.iterator();
        while (iter.hasNext()) {
          Principal principal = (Principal)iter.next();
          String callerPrincipal = principal.getName();
        }
      }
      // The properties go to the repository only when at least one entry is set.
      if ((this.properties != null) && (this.properties.size() != 0)) {
        getManagementEJB().invoke(jsr77Name, "setProperties", new Object[] { dt, this.appName, this.version, this.properties }, new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName(), Properties.class.getName() });
      }

      if (this.restart) {
        SystemRestartCommandImpl systemRestartCommand = new SystemRestartCommandImpl();
        systemRestartCommand.setDomainName(getDomainName());
        systemRestartCommand.setServerName(getServerName());
        systemRestartCommand.setSystemName(getSystemName());
        systemRestartCommand.setManagementEJB(getManagementEJB());
        systemRestartCommand.setManagementCommandLog(getManagementCommandLog());
        // The restart runs only if the restart command's own validate accepts the copied settings.
        if (systemRestartCommand.validate()) {
          systemRestartCommand.execute();
        }
      }
    } catch (InstanceNotFoundException ex) {
      // Execute returns normally here, so a caller learns of the failure only from the command
      // log.
      this.commandLog.error(new StringBuffer().append("System name \"").append(getSystemName()).append("\" does not exist - please use \"obnefen system create\" to create a system").toString());
    }
    finally
    {
      if (tmpFile != null)
        tmpFile.delete();
    }
  }

  /**
   * Checks run in the order server, application, system, version, and any of them may be null or
   * empty. The first one missing logs a single error and returns false. Properties, activation and
   * restart are not checked.
   */
  public boolean validate()
  {
    if ((getServerName() == null) || (getServerName().length() == 0)) {
      this.commandLog.error("Server name not specified");
      return false;
    }
    if ((getAppName() == null) || (getAppName().length() == 0)) {
      this.commandLog.error("Application name not specified");
      return false;
    }
    if ((getSystemName() == null) || (getSystemName().length() == 0)) {
      this.commandLog.error("System name not specified");
      return false;
    }
    if ((getVersion() == null) || (getVersion().length() == 0)) {
      this.commandLog.error("Version name not specified");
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

  public boolean isRestart()
  {
    return this.restart;
  }

  public String getSystemName()
  {
    return this.systemName;
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setActivation(boolean activation)
  {
    this.activation = activation;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public void setRestart(boolean restart)
  {
    this.restart = restart;
  }

  public void setSystemName(String systemName)
  {
    this.systemName = systemName;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public Properties getProperties()
  {
    return this.properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }
}
