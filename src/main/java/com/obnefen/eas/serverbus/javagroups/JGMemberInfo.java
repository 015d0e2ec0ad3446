/*
 * Serializable record of one server's identity, used in both the domain and cluster views,
 * together with the remote stubs it has published. Stubs are added with ordinary HashSet equality
 * but revoked through ServiceHashSet.removeStub, which matches by CORBA equivalence, so a caller
 * revoking a stub may pass a different stub object for the same remote object.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.DomainMemberInfo;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.log4j.Category;
import org.jgroups.Address;

public class JGMemberInfo
	implements Serializable, DomainMemberInfo, ClusterMemberInfo
{
	public JGMemberInfo(String serverName, String domainName, String clusterName, String nodeName)
	{
        this.serverName = serverName;
        this.domainName = domainName;
        this.clusterName = clusterName;
        this.nodeName = nodeName;
		this.services = new ServiceHashSet();
	}
	
	public String getServerName()
	{
		return serverName;
	}
	
	public String getDomainName()
	{
		return domainName;
	}
	
	public String getClusterName()
	{
		return clusterName;
	}
	
	public String getNodeName()
	{
		return nodeName;
	}
	
	void publishServiceStub(Remote serviceStub)
        throws NoSuchObjectException, RemoteException
	{
		if (log.isDebugEnabled())
			log.debug("publishService: " + serviceStub);

		this.services.add(serviceStub);
	}
	
	/**
	 * The stub must be an ObjectImpl, or the cast in removeStub throws ClassCastException; if no
	 * equivalent stub is held, nothing changes.
	 */
	void revokeServiceStub(Remote serviceStub)
		throws RemoteException
	{
		this.services.removeStub(serviceStub);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("JGMemberInfo: ");
		sb.append("serverName=");
		sb.append(serverName);
		sb.append(", nodeName=");
		sb.append(nodeName);
		sb.append(", clusterName=");
		sb.append(clusterName);
		sb.append(", domainName=");
		sb.append(domainName);
		// Reports only how many stubs are held, not the stubs themselves.
		sb.append(", numServices=");
		sb.append(services.size());
		
		return sb.toString();
	}
	
	protected String serverName;
	protected String domainName;
	protected String clusterName;
	protected String nodeName;
	protected Address address;
	protected ServiceHashSet services; 
	private static final Category log = Category.getInstance(JGMemberInfo.class);
}
