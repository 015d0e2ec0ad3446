/*
 * Cluster-scoped group: publishes and discovers services whose descriptor carries this cluster's
 * name, with caching, lookup and publishing delegated to JiniGroup. On construction it creates
 * lookup caches for two cluster service types, and each cache gets a
 * ClusterGroupServiceDiscoveryListener from the factory method at the end. Service listeners added
 * later attach to the discovery listener stored for their class, so they can only be added for
 * classes whose cache has already been fetched.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ClusterServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import net.jini.lookup.ServiceDiscoveryListener;

public class JiniClusterGroup extends JiniGroup implements ClusterGroup {

	String clusterName;
	/**
	 * Resolved by name once and kept across instances; a missing class raises
	 * NoClassDefFoundError, which is an Error, so the catch blocks in the constructor do not catch
	 * it and construction fails.
	 */
	static Class replicaSpaceClass;
	static Class clusterEjbContainerServiceClass;

	JiniClusterGroup(ServerBusImpl sb, String clusterName) {
		super(sb);
		this.clusterName = clusterName;

		// If either cache cannot be created, the exception is printed and construction still
		// succeeds. That class then has no discovery listener, so addClusterServiceListener throws
		// IllegalStateException for it.
		try {
			Class tmpCls = replicaSpaceClass;
			if (tmpCls == null) {
				try {
					tmpCls = Class.forName("com.obnefen.eas.api.cluster.ReplicaSpace");
				} catch (ClassNotFoundException e){
					throw new NoClassDefFoundError(e.getMessage());
				}
				replicaSpaceClass = tmpCls;
			}
			// A failure for the first type is caught here so the second cache is still attempted.
			try {
				fetchLookupCache(tmpCls);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tmpCls = clusterEjbContainerServiceClass;
			if (tmpCls == null) {
				try {
					tmpCls = Class.forName("com.obnefen.eas.api.cluster.ClusterEjbContainerService");
				} catch (ClassNotFoundException e){
					throw new NoClassDefFoundError(e.getMessage());
				}
				clusterEjbContainerServiceClass = tmpCls;
			}
			fetchLookupCache(tmpCls);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Template entry for the lookup cache: Jini template matching treats null fields as wildcards,
	 * so the cache matches services of this cluster on any server and any node.
	 */
	protected JiniServiceDescriptor createCacheServiceDescriptor() {
		JiniServiceDescriptor jsd = new JiniServiceDescriptor();
		jsd.clusterName = clusterName;
		jsd.serverName = null;
		return jsd;
	}

	/**
	 * Descriptor for publishing or discovery with both names set to the NULL_STRING marker;
	 * publishing overwrites nodeName. If it is used for discovery unchanged,
	 * GroupServiceItemFilter accepts only services whose serverName equals NULL_STRING;
	 * setServerName(null) makes it accept any server.
	 */
	public ClusterServiceDescriptor createServiceDescriptor() {
		JiniServiceDescriptor jsd = new JiniServiceDescriptor();
		jsd.clusterName = clusterName;
		jsd.serverName = JiniServiceDescriptor.NULL_STRING;
		jsd.nodeName = JiniServiceDescriptor.NULL_STRING;
		return jsd;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#getMembers()
	 */
	public ClusterMemberInfo[] getMembers() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#getDomainName()
	 */
	public String getDomainName() {
		return serverBus.getDomainName();
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#getClusterName()
	 */
	public String getClusterName() {
		return clusterName;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#publishService(com.obnefen.eas.api.serverbus.ServerBusService, com.obnefen.eas.api.serverbus.ClusterServiceDescriptor)
	 */
	public void publishService(ServerBusService sbs, ClusterServiceDescriptor csd) throws IOException {
		// csd must be a JiniServiceDescriptor, normally one from createServiceDescriptor, or the
		// cast throws ClassCastException.
		_publishService(sbs, (JiniServiceDescriptor) csd);
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#discoverService(java.lang.Class, com.obnefen.eas.api.serverbus.ClusterServiceDescriptor)
	 */
	public ServerBusService discoverService(Class cls, ClusterServiceDescriptor csd) throws RemoteException {
		return _discoverService(cls, (JiniServiceDescriptor) csd);
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#discoverServices(java.lang.Class, com.obnefen.eas.api.serverbus.ClusterServiceDescriptor)
	 */
	public ServerBusService[] discoverServices(Class cls,
			ClusterServiceDescriptor csd) throws RemoteException {
		return _discoverServices(cls, (JiniServiceDescriptor) csd);
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#discoverServiceDescriptors(java.lang.Class)
	 */
	public ClusterServiceDescriptor[] discoverServiceDescriptors(Class cls) throws RemoteException {
		// Collects every descriptor entry of every cached service of the class; an empty cache
		// gives a zero-length array.
		ArrayList list = _discoverServiceDescriptors(cls);
		ClusterServiceDescriptor[] arr = new ClusterServiceDescriptor[list.size()];
		list.toArray(arr);
		return arr;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#addClusterGroupListener(com.obnefen.eas.api.serverbus.ClusterGroupListener)
	 */
	public void addClusterGroupListener(ClusterGroupListener listener) {
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#removeClusterGroupListener(com.obnefen.eas.api.serverbus.ClusterGroupListener)
	 */
	public void removeClusterGroupListener(ClusterGroupListener listener) {
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#addClusterServiceListener(com.obnefen.eas.api.serverbus.ClusterServiceListener, java.lang.Class)
	 */
	public void addClusterServiceListener(ClusterServiceListener listener,
			Class cls) {
		// The per-class discovery listener exists only after fetchLookupCache has created a cache
		// for cls in this group; otherwise IllegalStateException is thrown. A null listener is
		// rejected by addListener with IllegalArgumentException.
		ClusterGroupServiceDiscoveryListener listener2 = null;

		synchronized (serviceDiscoveryListeners) {
			listener2 = (ClusterGroupServiceDiscoveryListener) serviceDiscoveryListeners
					.get(cls);
		}

		if (listener2 != null) {
			listener2.addListener(listener);
		} else {
			throw new IllegalStateException(
					"No clustergroup defined for class=" + cls.getName());
		}
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.ClusterGroup#removeClusterServiceListener(com.obnefen.eas.api.serverbus.ClusterServiceListener, java.lang.Class)
	 */
	public void removeClusterServiceListener(ClusterServiceListener listener,
			Class cls) {
		ClusterGroupServiceDiscoveryListener listener2 = null;

		synchronized (serviceDiscoveryListeners) {
			listener2 = (ClusterGroupServiceDiscoveryListener) serviceDiscoveryListeners
					.get(cls);
		}

		if (listener2 != null) {
			// Removing a listener that was never added has no effect.
			listener2.removeListener(listener);
		} else {
			throw new IllegalStateException(
					"No clustergroup defined for class=" + cls.getName());
		}
	}

	/**
	 * Returns a non-null listener, so fetchLookupCache stores it per class, where
	 * addClusterServiceListener finds it.
	 */
	protected ServiceDiscoveryListener createServiceDiscoveryListenerForNewCache() {
		return new ClusterGroupServiceDiscoveryListener();
	}
}
