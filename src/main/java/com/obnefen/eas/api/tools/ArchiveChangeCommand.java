/*
 * Settings for changing a deployed application, which is named by app name, system name and
 * version, with activation and restart flags and a Properties set.
 */
package com.obnefen.eas.api.tools;

public interface ArchiveChangeCommand extends ManagementCommand
{
   public void setActivation(boolean activation);
   public boolean isActivation();
   public void setAppName(String appName);
   public String getAppName();
   public void setRestart(boolean restart);
   public boolean isRestart();
   public void setSystemName(String systemName);
   public String getSystemName();
   public void setVersion(String version);
   public String getVersion();
   // /manage:type = list and name = properties
   public void setProperties(java.util.Properties properties);
   public java.util.Properties getProperties();
}
