/*
 * Finds a server's ReplicaSpace over the cluster bus and copies a local replica space onto another
 * server during a planned failover. getReplicaSpace fills a descriptor from the cluster group with
 * the server and container names, then asks the group to discover a ReplicaSpace service.
 * copyReplicaSpace uses it to reach the first allowed replication server named by the event and
 * hands the work to the local space's copyTo, logging instead of throwing when the lookup or the
 * copy fails.
 */
package com.obnefen.eas.cluster.replication;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.kernlet.PerformPlannedFailOverEvent;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ServerBusService;

import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class PlannedFailoverSupport
{
    private static final Category log =
    Category.getInstance(PlannedFailoverSupport.class);

    /**
     * Returns null when discovery finds no service; exceptions from creating the descriptor or
     * from discovery reach the caller.
     */
    public static ReplicaSpace getReplicaSpace(
            ClusterGroup clusterGroup, String servername, String sysContainerName)
            throws Exception
    {
        if (log.isDebugEnabled())
            log.debug("getReplicaSpace: begin");

        if (log.isDebugEnabled())
            log.debug("looking up ReplicaSpace on " + servername + "."
                    + sysContainerName);

        ReplicaSpace result = null;

        ClusterServiceDescriptor serviceDescriptor = clusterGroup
                .createServiceDescriptor();

        serviceDescriptor.setServerName(servername);

        serviceDescriptor.setClusterName(sysContainerName);

        ServerBusService service = clusterGroup.discoverService(
                ReplicaSpace.class,
                serviceDescriptor);

        if (service != null)
        {
            // The discovered object is narrowed through RMI-IIOP so that a remote reference comes
            // back as a ReplicaSpace stub; narrow throws ClassCastException if it cannot be one.
            result = (ReplicaSpace) PortableRemoteObject.narrow(service,
                    ReplicaSpace.class);
        }

        if (log.isDebugEnabled())
            log.debug("ReplicaSpace=" + result);
        return result;
    }

    /**
     * Only the first allowed replication server is used, so the array must hold at least one
     * entry. A failed lookup is logged and copyTo is not called.
     */
    protected static void copyReplicaSpace(ClusterGroup clusterGroup, String sysContainerName,
            String serverName, PerformPlannedFailOverEvent event,
            ReplicaSpace localReplicaSpace)
    {
        String[] allowedReplicationServers = event
                .getAllowedReplicationServers();

        ReplicaSpace remoteReplicaSpace = null;

        try
        {
            remoteReplicaSpace = PlannedFailoverSupport.getReplicaSpace(
                    clusterGroup, allowedReplicationServers[0], sysContainerName);
        }
        catch (Exception ex)
        {
            log
                    .error(
                            "Failed to replicate the contents of the replicaSpace while performing planned failover for server: "
                                    + serverName
                                    + "."
                                    + " Exception while looking up the replicaSpace to copy onto: "
                                    + allowedReplicationServers[0], ex);
        }

        // Reached both when discovery returned null and after the caught exception, so in either
        // case the copy is skipped and the method returns without throwing.
        if (remoteReplicaSpace == null)
        {
            log.error("No replicaSpace available to copy onto: "
                    + allowedReplicationServers[0]);
            return;
        }

        // copyTo keeps going past RemoteExceptions and only reports them through a false result,
        // so part of the data may already be on the remote side even when errors are logged.
        boolean noErrors = localReplicaSpace.copyTo(remoteReplicaSpace);

        if (!noErrors)
        {
            log.error(
                    "There where errors while copying from replicaSpace on host: "
                            + serverName + " to replicaSpace on host: "
                            + allowedReplicationServers[0]);
        }

    }
}
