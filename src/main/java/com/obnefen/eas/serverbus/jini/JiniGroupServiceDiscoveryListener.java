/*
 * Turns Jini lookup cache events into calls on a subclass's dispatch methods, passing the service
 * and its descriptor entry. Added and removed events are skipped entirely when the subclass
 * reports no listeners, and changed events are dropped.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ServerBusService;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;

/**
 * Helper class to get the correct JiniServiceDescriptor and fan out
 * to ClusterServiceListeners or DomainServiceListeners.
 */
public abstract class JiniGroupServiceDiscoveryListener implements ServiceDiscoveryListener {
    /**
     * Implementations receive at most one call per event.
     */
    protected abstract void dispatchServiceRemoved(ServerBusService service, JiniServiceDescriptor descriptor);
    protected abstract void dispatchServiceAdded(ServerBusService service, JiniServiceDescriptor descriptor);
    protected abstract boolean hasListeners();

    /**
     * Reads the added service from the post-event item; only the first JiniServiceDescriptor entry
     * is dispatched, and items without one produce no call.
     */
    public void serviceAdded(ServiceDiscoveryEvent sde) {
        if (!hasListeners()) {
            return;
        }

        Object obj = sde.getPostEventServiceItem().service;
        Entry[] entries = sde.getPostEventServiceItem().attributeSets;

        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                Entry entry = entries[i];
                if (entry instanceof JiniServiceDescriptor) {
                    dispatchServiceAdded((ServerBusService) sde.getPostEventServiceItem().service, (JiniServiceDescriptor) entry);
                    return;
                }
            }
        }
    }

    public void serviceChanged(ServiceDiscoveryEvent sde) {
        // Changes are ignored.
    }

    /**
     * Removal reads the pre-event item, because a Jini removal event carries no post-event item;
     * as with additions, only the first descriptor entry is dispatched.
     */
    public void serviceRemoved(ServiceDiscoveryEvent sde) {
        if (!hasListeners()) {
            return;
        }

        Entry[] entries = sde.getPreEventServiceItem().attributeSets;

        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                Entry entry = entries[i];
                if (entry instanceof JiniServiceDescriptor) {
                    ServerBusService service = null;
                    ServiceItem item = sde.getPreEventServiceItem();
                    if (item != null) {
                        service = (ServerBusService) item.service;
                    }
                    dispatchServiceRemoved(service, (JiniServiceDescriptor) entry);
                    return;
                }
            }
        }
    }
}
