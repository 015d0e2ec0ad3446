package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCRemoveCMPTypeMappingCommand
 *
 *   name
 *
 *   create
 */
public interface JDBCRemoveCMPTypeMappingCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getName ();
   /**
    * The mapping is identified by its name alone.
    */
   public void setName (java.lang.String str);
}
