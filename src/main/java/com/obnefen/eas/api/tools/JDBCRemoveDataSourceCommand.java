package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCRemoveDataSourceCommand
 *
 *   resourceName
 *
 *   create
 */
public interface JDBCRemoveDataSourceCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getResourceName ();
   /**
    * The data source is identified by its resourceName alone.
    */
   public void setResourceName (java.lang.String str);
}
