package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarUpdateCommand
 *
 *   archive
 *
 *   <strong>DisableOption</strong>
 *
 *   , overwrite
 *
 *   create
 */
public interface ArchiveConvertCommand extends ManagementCommand
{
   // getters and setters
   public java.io.File getArchive ();
   /**
    * overwrite is listed as a DisableOption, unlike the EnableOption flags of the other archive
    * commands.
    */
   public boolean isOverwrite();

   public void setArchive (java.io.File file);
   public void setOverwrite (boolean b);
}
