/*
 * Management command state for building a bundle from an input file into an output file. It holds
 * a bundle directory, a descriptor name, a type, and enable flags for IIOP, in-place client and
 * server, JSP compilation, XML validation and descriptor dumping. Extra files are registered as
 * target and source pairs and read back as a HashMap.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarBundleCommand
 *
 *   bundleDir
 *   descriptorFile
 *   type
 *   inputFile
 *   outputFile
 *
 *   <strong>EnableOption</strong>
 *   , iiop :
 *   , dumpXmlDescriptors
 *   , jspCompilation
 *   , inplaceClient
 *   , inplaceServer
 *   , xmlValidation
 *
 *   create
 * </pre>
 */
public interface ArchiveBundleCommand extends ManagementCommand
{

   /* I: manage.type.list, array, bundleFiles;
    */
   public abstract void addBundleFile(java.io.File targetName,
                                      java.io.File sourceFile);
   /**
    * Raw HashMap holding the pairs given to addBundleFile; its key and value layout is left to the
    * implementation.
    */
   public abstract java.util.HashMap getBundleFiles();

   // getters and setters
   public abstract java.io.File getBundleDir ();
   /**
    * The descriptor is held as a String, while the bundle directory and the input and output files
    * are Files.
    */
   public abstract java.lang.String getDescriptorFile ();
   public abstract boolean isIiop ();
   public abstract boolean isInplaceClient ();
   public abstract boolean isInplaceServer ();
   public abstract java.io.File getInputFile ();
   public abstract boolean isJspCompilation ();
   public abstract java.io.File getOutputFile ();
   public abstract java.lang.String getType ();
   public abstract boolean isXmlValidation ();

   public abstract void setBundleDir (java.io.File file);

   public abstract void setDescriptorFile (java.lang.String str);

   public abstract void setIiop (boolean b);

   public abstract void setInplaceClient (boolean b);

   public abstract void setInplaceServer (boolean b);

   public abstract void setInputFile (java.io.File file);

   public abstract void setJspCompilation (boolean b);

   public abstract void setOutputFile (java.io.File file);

   public abstract void setType (java.lang.String str);

   public abstract void setXmlValidation (boolean b);

   // setters related to EnableOption - commands

   public boolean isDumpXmlDescriptors();
   /**
    * Pairs with isDumpXmlDescriptors above, the one enable option declared apart from the other
    * getters and setters.
    */
   public void setDumpXmlDescriptors(boolean dumpXMLDescriptors);
}
