package com.obnefen.eas.api.cluster;

/**
 * The server a transaction or a profile belongs to, as a CallRouter sees it when it picks a
 * profile. ServerInfoImpl reads it from a ClusteredServerInfo.
 */
public interface ServerInfo {
	String getDomainName();

	String getServerName();

	int getLoadFactor();
}
