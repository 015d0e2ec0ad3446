package com.obnefen.eas.api.serverbus;

/**
 * Hears of services published in and revoked from a domain group.
 */
public interface DomainServiceListener {

    void serviceAdded(ServerBusService service, DomainServiceDescriptor descriptor);

    void serviceRemoved(ServerBusService service, DomainServiceDescriptor descriptor);
}
