/*
 * Serializable holder of the server, cluster and node names that locate a JGroups service, usable
 * as both a cluster and a domain service descriptor. Server and cluster names have setters;
 * nodeName has only a getter.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.DomainServiceDescriptor;

import java.io.Serializable;

/**
 * Where a service of a JGroups group lives. A null server name matches every server.
 */
public class JGServiceDescriptor
	implements Serializable, ClusterServiceDescriptor, DomainServiceDescriptor
{
	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public String toString()
	{
		return "JGServiceDescriptor: serverName=" + serverName + ", clusterName=" + clusterName
			+ ", nodeName=" + nodeName;
	}

	protected String serverName;
	protected String clusterName;
	/**
	 * Without a setter this stays null unless a subclass or code in this package assigns it, and
	 * toString then prints "null".
	 */
	protected String nodeName;
}
