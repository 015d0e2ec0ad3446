/*
 * Joins JGroups groups for one server: lazily one group object per cluster name, plus one domain
 * group, each built from a JGMemberInfo of this server's names and the shared
 * PortableRemoteObjectState. Both join methods are synchronized on the bus, so concurrent joins
 * for the same cluster get the same group and each registers its listener on it. close closes the
 * channel of every group and forgets them, so a later join builds fresh groups.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.api.serverbus.DomainGroup;
import com.obnefen.eas.api.serverbus.DomainGroupListener;
import com.obnefen.eas.api.serverbus.ServerBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Server bus on JGroups: one JGClusterGroup (one channel, group "domain.cluster") per cluster
 * this server joins, shared by every caller that joins that cluster, and one JGDomainGroup (group
 * "domain") for the whole domain.
 */
public class ServerBusImpl
	implements ServerBus
{
	private static final Category log = Category.getInstance(ServerBusImpl.class);

	/**
	 * Runs once when the class is loaded, before this class creates any group; the property is set
	 * only when absent, so a value given on the command line wins.
	 */
	static
	{
		// the magic number map of the jgroups jar names an array class it cannot load any more
		if (System.getProperty("org.jgroups.conf.magicNumberFile") == null)
			System.setProperty("org.jgroups.conf.magicNumberFile", "com/obnefen/eas/serverbus/javagroups/jg-magic-map.xml");
	}

	public ServerBusImpl(String serverName, String domainName, String nodeName, PortableRemoteObjectState globalState)
	{
		this.serverName = serverName;
		this.domainName = domainName;
		this.nodeName = nodeName;
		this.globalState = globalState;
	}

	public synchronized ClusterGroup joinClusterGroup(String clusterName, ClusterGroupListener listener)
		throws IOException
	{
		// Keyed by cluster name: a second join for the same name reuses the first group and only
		// adds its listener.
		JGClusterGroup group = (JGClusterGroup) clusterGroups.get(clusterName);
		if (group == null)
		{
			// On failure nothing is put in the map, so the next join for this cluster tries again;
			// initCause keeps the original exception because this IOException constructor takes
			// only a message.
			try
			{
				group = new JGClusterGroup(new JGMemberInfo(serverName, domainName, clusterName, nodeName), globalState);
			}
			catch (Exception ex)
			{
				IOException ioe = new IOException("Unable to join cluster group " + clusterName);
				ioe.initCause(ex);
				throw ioe;
			}
			clusterGroups.put(clusterName, group);
		}
		group.addClusterGroupListener(listener);
		return group;
	}

	public synchronized DomainGroup joinDomainGroup(DomainGroupListener listener)
		throws IOException
	{
		if (domainGroup == null)
		{
			try
			{
				// As with clusters, a failed creation leaves domainGroup null and a later call
				// retries.
				domainGroup = new JGDomainGroup(new JGMemberInfo(serverName, domainName, null, nodeName), globalState);
			}
			catch (Exception ex)
			{
				IOException ioe = new IOException("Unable to join domain group " + domainName);
				ioe.initCause(ex);
				throw ioe;
			}
		}
		domainGroup.addDomainGroupListener(listener);
		return domainGroup;
	}

	/**
	 * Leaves every joined group and closes its channel.
	 */
	public synchronized void close()
	{
		Iterator i = clusterGroups.values().iterator();
		while (i.hasNext())
		{
			JGClusterGroup group = (JGClusterGroup) i.next();
			if (log.isDebugEnabled()) log.debug("close: leaving " + group.getGroupName());
			// Closes the channel reached through the group's addr2memberinfo; listeners are not
			// removed here.
			group.addr2memberinfo.getChannel().close();
		}
		// Cleared after the loop, not inside it, so the map is not changed while its values are
		// being iterated.
		clusterGroups.clear();
		if (domainGroup != null)
			domainGroup.addr2memberinfo.getChannel().close();
		// Reset so that joinDomainGroup after close builds a new domain group.
		domainGroup = null;
	}

	protected String serverName;
	protected String domainName;
	protected String nodeName;
	protected PortableRemoteObjectState globalState;
	protected Map clusterGroups = new HashMap();
	protected JGDomainGroup domainGroup;
}
