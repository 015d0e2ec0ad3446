package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.DomainServiceDescriptor;

import net.jini.entry.AbstractEntry;

/**
 * This is a Jini entry: lookup matches it on its public fields, where null in a template field
 * matches any value. Entries need a public no-argument constructor, which the implicit one
 * provides.
 */
public class JiniServiceDescriptor extends AbstractEntry implements ClusterServiceDescriptor, DomainServiceDescriptor, ClusterMemberInfo {

	// For harvesting by the ServiceDiscoveryManager these fields MUST be public
	public String serverName; // null = wildcard
	public String clusterName; // null = wildcard
	public String nodeName;

	// Non-null placeholder used instead of null in descriptors
	public static final String NULL_STRING = new String("NULL_STRING");

	public void setServerName(final String serverName) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setClusterName(final String clusterName) {
		this.clusterName = clusterName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setNodeName(final String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}
}
