package com.obnefen.eas.api.tools;

/** <pre>
 * State: DomainRemoveCommand
 *
 *   baseDir
 *   domain
 *
 *   create
 *
 *     execute
 *     finally
 *       reset             
 */
public interface DomainRemoveCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getBaseDir ();
   public java.lang.String getDomain ();
   /**
    * The domain is found through baseDir together with the domain name.
    */
   public void setBaseDir (java.lang.String str);
   public void setDomain (java.lang.String str );
}
