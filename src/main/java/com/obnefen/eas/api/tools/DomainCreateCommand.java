package com.obnefen.eas.api.tools;

/** <pre>
 * State: DomainCreateCommand
 *
 *   baseDir
 *   domain
 *   server
 *   type
 *
 *   < DisableOption>
 *   propertyFile
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface DomainCreateCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getBaseDir ();
   public java.lang.String getDomain ();
   public java.lang.String getServer ();
   public java.lang.String getType ();
   /**
    * propertyFile is a File, while baseDir stays a String path.
    */
   public java.io.File getPropertyFile ();

   public void setBaseDir (java.lang.String str);

   public void setDomain (java.lang.String str);

   public void setServer (java.lang.String str);

   public void setType (java.lang.String str);

   /**
    * Listed under DisableOption in the class comment; the other four fields are plain values.
    */
   public void setPropertyFile (java.io.File file);
}
