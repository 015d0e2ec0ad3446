/*
 * Settings for deploying an input archive to a named cluster. The application is given by name,
 * version and type, with a bundle directory and a descriptor name. Flags switch activation, IIOP,
 * JSP compilation, in-place client and server, XML validation and restart. ArchiveDeployCommand
 * has the same members but targets a system name and adds properties and a bundle-in-client flag.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarDeployCommand
 *
 *   appName
 *   bundleDir
 *   descriptor
 *   inputArchive
 *   clusterName
 *   type
 *   version
 *
 *   <strong>EnableOption</strong>
 *
 *   , activation
 *   , iiop
 *   , jspCompilation
 *   , inplaceClient
 *   , inplaceServer
 *   , xmlValidation
 *   , restart
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface ArchiveClusterDeployCommand extends ManagementCommand
{
   // getters and setters
   public boolean isActivation ();
   public java.lang.String getAppName ();
   public java.io.File getBundleDir ();
   public java.lang.String getDescriptor ();
   public boolean isIiop ();
   public boolean isInplaceClient ();
   public boolean isInplaceServer ();
   /**
    * The input archive is a File, while the descriptor is a String.
    */
   public java.io.File getInputArchive ();
   public boolean isJspCompilation ();
   public boolean isRestart ();
   /**
    * The cluster name takes the place that the system name holds in ArchiveDeployCommand.
    */
   public java.lang.String getClusterName ();
   public java.lang.String getType ();
   public java.lang.String getVersion ();
   public boolean isXmlValidation ();

   public void setActivation (boolean b);

   public void setAppName (java.lang.String str);

   public void setBundleDir (java.io.File file);

   public void setDescriptor (java.lang.String str);

   public void setIiop (boolean b);

   public void setInplaceClient (boolean b);

   public void setInplaceServer (boolean b);

   public void setInputArchive (java.io.File file);

   public void setJspCompilation (boolean b);

   public void setRestart (boolean b);

   public void setClusterName(java.lang.String str);

   public void setType (java.lang.String str);

   public void setVersion (java.lang.String str);

   public void setXmlValidation (boolean b);
}
