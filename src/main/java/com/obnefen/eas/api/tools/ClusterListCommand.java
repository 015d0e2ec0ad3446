package com.obnefen.eas.api.tools;

/** <pre>
 * State: ClusterListCommand 
 *
 *   create
 *
 *   !Over ride(s)
 *
 *   <init> implicit ctor
 *   </init>
 *
 * </pre>
 */
public interface ClusterListCommand extends ManagementCommand
{
   /**
    * The result of the command, as an array of cluster names.
    */
   public String [] returnClusterList();
}
