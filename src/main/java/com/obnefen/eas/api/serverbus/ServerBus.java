package com.obnefen.eas.api.serverbus;

import java.io.IOException;

/**
 * The server bus: joins this server to the group of the members of a cluster, where services
 * are published and discovered.
 */
public interface ServerBus {

    /**
     * Joins the group of the cluster; the listener hears of members joining and leaving it.
     */
    ClusterGroup joinClusterGroup(String clusterName, ClusterGroupListener listener) throws IOException;

    /**
     * Joins the group of all servers of the domain; the listener hears of members joining and leaving it.
     */
    DomainGroup joinDomainGroup(DomainGroupListener listener) throws IOException;
}
