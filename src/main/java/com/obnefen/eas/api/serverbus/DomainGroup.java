/*
 * Declares the domain-wide counterpart of a cluster group: its members, publishing and discovering
 * ServerBusServices, and listeners for services of one class. Descriptors from
 * createServiceDescriptor are what publishService and the discover calls take. Unlike
 * ClusterGroup, it declares no revoke, discard or descriptor-listing method.
 */
package com.obnefen.eas.api.serverbus;

import java.io.IOException;

/**
 * All members of a domain and the services they published.
 */
public interface DomainGroup {

    DomainServiceDescriptor createServiceDescriptor();

    DomainMemberInfo[] getMembers();

    String getDomainName();

    void publishService(ServerBusService service, DomainServiceDescriptor serviceDescriptor) throws IOException;

    ServerBusService discoverService(Class type, DomainServiceDescriptor serviceDescriptor) throws IOException;

    ServerBusService[] discoverServices(Class type, DomainServiceDescriptor serviceDescriptor) throws IOException;

    void addDomainServiceListener(DomainServiceListener listener, Class serviceClass);

    void removeDomainServiceListener(DomainServiceListener listener, Class serviceClass);
}
