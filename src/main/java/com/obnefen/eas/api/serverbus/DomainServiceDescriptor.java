package com.obnefen.eas.api.serverbus;

/**
 * Where a service of a domain group lives.
 */
public interface DomainServiceDescriptor {
}
