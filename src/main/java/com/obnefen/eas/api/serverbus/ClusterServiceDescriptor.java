package com.obnefen.eas.api.serverbus;

/**
 * Where a service of a cluster group lives. A null server name matches every server.
 */
public interface ClusterServiceDescriptor {

    String getServerName();

    void setServerName(String serverName);

    String getClusterName();

    void setClusterName(String clusterName);

    String getNodeName();
}
