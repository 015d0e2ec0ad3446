package com.obnefen.eas.api.serverbus;

import java.io.IOException;

/**
 * The members of one cluster of a domain and the services they published.
 */
public interface ClusterGroup {

    /**
     * A descriptor filled in with this member's cluster, to publish or to look up services.
     */
    ClusterServiceDescriptor createServiceDescriptor();

    ClusterMemberInfo[] getMembers();

    String getDomainName();

    String getClusterName();

    void publishService(ServerBusService service, ClusterServiceDescriptor serviceDescriptor) throws IOException;

    void revokeService(ServerBusService service) throws IOException;

    /**
     * A service of the type on the server the descriptor names, or on any server if it names none.
     */
    ServerBusService discoverService(Class type, ClusterServiceDescriptor serviceDescriptor) throws IOException;

    ServerBusService[] discoverServices(Class type, ClusterServiceDescriptor serviceDescriptor) throws IOException;

    ClusterServiceDescriptor[] discoverServiceDescriptors(Class serviceType) throws IOException;

    /**
     * Drops a discovered service that no longer answers.
     */
    void discardDiscoveredService(Class type, Object discoveredService);

    void addClusterGroupListener(ClusterGroupListener listener);

    void removeClusterGroupListener(ClusterGroupListener listener);

    void addClusterServiceListener(ClusterServiceListener listener, Class serviceClass);

    void removeClusterServiceListener(ClusterServiceListener listener, Class serviceClass);
}
