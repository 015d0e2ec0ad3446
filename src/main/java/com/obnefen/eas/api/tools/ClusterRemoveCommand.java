package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCRemoveDataSourceCommand
 *
 *   clusterName
 *
 *   create
 *
 *   !Over ride(s)
 *
 *   <init> implicit ctor
 *   </init>
 *
 *   bindValues
 *   execute
 *   finally
 *     reset
 */
public interface ClusterRemoveCommand extends ManagementCommand
{
   // getters and setters
   public String getClusterName ();
   /**
    * The cluster is identified by its name alone.
    */
   public void setClusterName (java.lang.String str);
}
