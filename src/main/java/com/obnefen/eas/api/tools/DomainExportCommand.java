package com.obnefen.eas.api.tools;

/** <pre>
 * State: DomainExportImportCommandA or B
 *
 *   domain
 *   file
 *
 *   create
 *
 *     execute
 */
public interface DomainExportCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getDomain ();
   public java.lang.String getFile ();

   public void setDomain (java.lang.String str);

   /**
    * The file is a String path here, not a java.io.File.
    */
   public void setFile (java.lang.String str);
}
