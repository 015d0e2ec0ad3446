package com.obnefen.eas.api.serverbus;

/**
 * A member of a domain group.
 */
public interface DomainMemberInfo {
}
