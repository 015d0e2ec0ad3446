/*
 * Adapts a ClusteredServerInfo struct to the ServerInfo interface. Each getter reads the struct's
 * public fields at call time, so later changes to the struct show through.
 */
package com.obnefen.eas.api.cluster;

public class ServerInfoImpl implements ServerInfo {
	final ClusteredServerInfo info;
	public ServerInfoImpl(ClusteredServerInfo info) {
		this.info = info;
	}
	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.cluster.ServerInfo#getDomainName()
	 */
	public String getDomainName() {
		return info.domain;
	}
	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.cluster.ServerInfo#getServerName()
	 */
	public String getServerName() {
		return info.server;
	}
	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.cluster.ServerInfo#getLoadFactor()
	 */
	public int getLoadFactor() {
		return info.load_factor;
	}
}
