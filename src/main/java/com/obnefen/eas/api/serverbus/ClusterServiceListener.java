package com.obnefen.eas.api.serverbus;

/**
 * Hears of services published in and revoked from a cluster group.
 */
public interface ClusterServiceListener {

    void serviceAdded(ServerBusService service, ClusterServiceDescriptor descriptor);

    void serviceRemoved(ServerBusService service, ClusterServiceDescriptor descriptor);
}
