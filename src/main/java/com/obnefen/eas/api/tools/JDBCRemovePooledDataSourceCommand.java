package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCRemovePooledDataSourceCommand
 *
 *   resourceName
 *
 *   create
 */
public interface JDBCRemovePooledDataSourceCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getResourceName ();
   /**
    * The pooled data source is identified by its resourceName alone.
    */
   public void setResourceName (java.lang.String str);
}
