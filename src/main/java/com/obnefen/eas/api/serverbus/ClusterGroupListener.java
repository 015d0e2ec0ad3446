package com.obnefen.eas.api.serverbus;

/**
 * Hears of servers joining and leaving a cluster group.
 */
public interface ClusterGroupListener {

    void membersJoined(ClusterMemberInfo[] members);

    void membersLeft(ClusterMemberInfo[] members);
}
