package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarUpdateCommand
 *
 *   inputFile
 *   outputFile
 *
 *   create
 */
public interface ArchiveExportCommand extends ManagementCommand
{
   // setters
   public void setInputFile(java.io.File inputFile);
   /**
    * Only setters are declared, so neither file can be read back through this type.
    */
   public void setOutputFile(java.io.File outputFile);
}
