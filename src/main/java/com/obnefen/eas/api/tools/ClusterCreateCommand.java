package com.obnefen.eas.api.tools;

/** <pre>
 * State: ClusterCreateCommand
 *
 *   clusterName
 *   replicationLevel
 *   systemName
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
public interface ClusterCreateCommand extends ManagementCommand
{
   // getters and setters
   public String getClusterName ();
   /**
    * An Integer rather than an int, so null can stand for a level that was not given.
    */
   public Integer getReplicationLevel();
   public String getSystemName();

   public void setClusterName (java.lang.String str);
   public void setReplicationLevel (Integer replicationLevel);
   public void setSystemName (java.lang.String str);
   /**
    * description is not listed in the class comment's fields.
    */
   public void setDescription(String s);
   public String getDescription();
}
