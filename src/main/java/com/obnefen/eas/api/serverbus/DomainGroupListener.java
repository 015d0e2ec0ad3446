package com.obnefen.eas.api.serverbus;

/**
 * Hears of servers joining and leaving a domain group.
 */
public interface DomainGroupListener {

    void membersJoined(DomainMemberInfo[] members);

    void membersLeft(DomainMemberInfo[] members);
}
