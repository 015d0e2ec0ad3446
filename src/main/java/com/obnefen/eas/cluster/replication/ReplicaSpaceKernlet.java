/*
 * Runs this server's replica space as a child kernlet of a system container. On init it creates a
 * ReplicaSpaceImpl named after the server and joins the server bus cluster group named after the
 * enclosing system container. It publishes the space there with a descriptor carrying both names,
 * then starts a daemon timer that collects the space's garbage every minute. On destroy it cancels
 * the timer and revokes the service; on a planned failover event it flags the space and hands it
 * to PlannedFailoverSupport for copying.
 */
package com.obnefen.eas.cluster.replication;

import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.kernlet.PerformPlannedFailOverEvent;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletEvent;
import com.obnefen.kernlet.KernletInitException;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * Child kernlet of a clustered system container. It publishes this server's ReplicaSpace in the
 * cluster group named by the system container, collects its expired entries periodically and
 * copies it onto another server on planned failover.
 */
public class ReplicaSpaceKernlet extends AbstractEASKernlet
{
    private static final Category log = Category.getInstance(ReplicaSpaceKernlet.class);

    /**
     * Milliseconds between two garbage collections of the space.
     */
    protected static final long GC_INTERVAL = 60000;

    /**
     * Created in doInit and set back to null by doDestroy; the event handler checks it for null,
     * so events before init or after destroy do nothing.
     */
    protected ReplicaSpaceImpl replicaSpace;
    /**
     * Group joined under the system container's name; destroy revokes the published space through
     * it.
     */
    protected ClusterGroup clusterGroup;
    protected String sysContainerName;
    protected String serverName;
    /**
     * Daemon timer, so it does not keep the JVM running; it is cancelled and dropped on destroy.
     */
    protected Timer gcTimer;

    public ReplicaSpaceKernlet()
    {
        setName("ReplicaSpace");
    }

    public ReplicaSpaceImpl getReplicaSpace()
    {
        return replicaSpace;
    }

    protected void doInit() throws KernletInitException
    {
        super.doInit();
        serverName = Util.getServerName();
        // The bean context must be a SystemContainer or this cast throws ClassCastException; its
        // name serves as both the group name and the descriptor's cluster name.
        sysContainerName = ((SystemContainer) getBeanContext()).getContainerName();
        try
        {
            replicaSpace = new ReplicaSpaceImpl(serverName);
            ServerBus bus = getServerBus();
            // A missing bus becomes a KernletInitException with no cause.
            if (bus == null)
                throw new KernletInitException(this, null, "Unable to lookup ServerBus");
            clusterGroup = bus.joinClusterGroup(sysContainerName, null);
            ClusterServiceDescriptor desc = clusterGroup.createServiceDescriptor();
            desc.setServerName(serverName);
            desc.setClusterName(sysContainerName);
            clusterGroup.publishService(replicaSpace, desc);
        }
        catch (KernletInitException ex)
        {
            // Rethrown unchanged so the general catch below does not wrap it a second time.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure while creating, joining or publishing is wrapped with the system
            // container's name, and the timer is then never started.
            throw new KernletInitException(this, ex, "Unable to publish ReplicaSpace of " + sysContainerName);
        }
        // The timer starts only after publishing succeeds; the task reads replicaSpace without a
        // null check, so the space must exist first.
        gcTimer = new Timer(true);
        // First run after 60000 ms, then every 60000 ms, on the timer's own thread.
        gcTimer.schedule(new TimerTask() {
            public void run()
            {
                replicaSpace.collectGarbage();
            }
        }, GC_INTERVAL, GC_INTERVAL);
    }

    protected void doDestroy() throws KernletDestroyException
    {
        super.doDestroy();
        // The timer and group can be null if doInit failed part way, hence the checks.
        if (gcTimer != null)
            gcTimer.cancel();
        gcTimer = null;
        if (clusterGroup != null && replicaSpace != null)
        {
            try
            {
                clusterGroup.revokeService(replicaSpace);
            }
            catch (Exception ex)
            {
                // A failed revoke is only logged, so destroy still completes and the fields are
                // cleared.
                log.warn("Unable to revoke ReplicaSpace of " + sysContainerName, ex);
            }
        }
        clusterGroup = null;
        replicaSpace = null;
    }

    /**
     * On planned failover the space is closed and its contents copied to the first allowed
     * replication server.
     */
    protected void doHandleKernletEvent(KernletEvent e)
    {
        super.doHandleKernletEvent(e);
        if (e instanceof PerformPlannedFailOverEvent && replicaSpace != null)
        {
            // The flag is set on the space before the copy starts; the event itself is passed on
            // to the copy.
            replicaSpace.setPlannedFailoverState(true);
            PlannedFailoverSupport.copyReplicaSpace(clusterGroup, sysContainerName, serverName,
                    (PerformPlannedFailOverEvent) e, replicaSpace);
        }
    }
}
