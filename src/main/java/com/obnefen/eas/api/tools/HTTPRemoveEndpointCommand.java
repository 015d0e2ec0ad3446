package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCRemoveDataSourceCommand
 *
 *   name
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface HTTPRemoveEndpointCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getName ();
   /**
    * The endpoint is identified by its name alone.
    */
   public void setName (java.lang.String str);
}
