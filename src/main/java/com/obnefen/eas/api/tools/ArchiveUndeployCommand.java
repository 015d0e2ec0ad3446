package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarUndeployCommand
 *
 *   appName
 *   appVersion
 *   systemName
 *
 *   , restart
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface ArchiveUndeployCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getAppName ();
   /**
    * Called appVersion here but version in the deploy commands.
    */
   public java.lang.String getAppVersion ();
   public java.lang.String getSystemName ();
   public void setAppName (java.lang.String str);
   public void setAppVersion (java.lang.String str);
   public void setSystemName (java.lang.String str);
   /**
    * restart is an option flag and is listed apart from the named fields above.
    */
   public boolean isRestart();
   public void setRestart(boolean x);

}
