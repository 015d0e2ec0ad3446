package com.obnefen.eas.api.serverbus;

/**
 * A member of a cluster group.
 */
public interface ClusterMemberInfo {

    String getServerName();
}
