/*
 * Domain-scoped group: publishes and discovers services whose clusterName is the NULL_STRING
 * marker, through the shared logic in JiniGroup. Its lookup caches are built without a discovery
 * listener, so no per-class listener is stored and service events are not forwarded.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.DomainGroup;
import com.obnefen.eas.api.serverbus.DomainGroupListener;
import com.obnefen.eas.api.serverbus.DomainMemberInfo;
import com.obnefen.eas.api.serverbus.DomainServiceDescriptor;
import com.obnefen.eas.api.serverbus.DomainServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;

import net.jini.lookup.ServiceDiscoveryListener;

class JiniDomainGroup extends JiniGroup implements DomainGroup {

	protected String domainName;

	/**
	 * Listeners are stored under the set's own lock; a null listener is accepted.
	 */
	protected Set domainGroupListeners;

	protected JiniDomainGroup(ServerBusImpl sb, String domainName) {
		super(sb);
		this.domainName = domainName;
		domainGroupListeners = new HashSet();
	}

	public void addDomainGroupListener(DomainGroupListener listener) {
		synchronized (domainGroupListeners) {
			domainGroupListeners.add(listener);
		}
	}

	/**
	 * Cache template entry: clusterName must equal NULL_STRING, so services published with a real
	 * cluster name are excluded, while the null serverName and nodeName match any value.
	 */
	protected JiniServiceDescriptor createCacheServiceDescriptor() {
		JiniServiceDescriptor jsd = new JiniServiceDescriptor();
		jsd.clusterName = JiniServiceDescriptor.NULL_STRING;
		jsd.serverName = null;
		return jsd;
	}

	/**
	 * All three names are NULL_STRING; publishing replaces nodeName with this node's name, and
	 * discovery with serverName left as NULL_STRING accepts only services whose serverName is
	 * NULL_STRING.
	 */
	public DomainServiceDescriptor createServiceDescriptor() {
		JiniServiceDescriptor jsd = new JiniServiceDescriptor();
		jsd.clusterName = JiniServiceDescriptor.NULL_STRING;
		jsd.serverName = JiniServiceDescriptor.NULL_STRING;
		jsd.nodeName = JiniServiceDescriptor.NULL_STRING;
		return jsd;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#getMembers()
	 */
	public DomainMemberInfo[] getMembers() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#getDomainName()
	 */
	public String getDomainName() {
		return domainName;
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#addDomainServiceListener(com.obnefen.eas.api.serverbus.DomainServiceListener, java.lang.Class)
	 */
	public void addDomainServiceListener(DomainServiceListener listener,
			Class cls) {
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#removeDomainServiceListener(com.obnefen.eas.api.serverbus.DomainServiceListener, java.lang.Class)
	 */
	public void removeDomainServiceListener(DomainServiceListener listener,
			Class cls) {
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#publishService(com.obnefen.eas.api.serverbus.ServerBusService, com.obnefen.eas.api.serverbus.DomainServiceDescriptor)
	 */
	public void publishService(ServerBusService sbs, DomainServiceDescriptor csd)
			throws IOException {
		// The descriptor's nodeName is overwritten before the service is handed to the server bus.
		_publishService(sbs, (JiniServiceDescriptor) csd);
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#discoverService(java.lang.Class, com.obnefen.eas.api.serverbus.DomainServiceDescriptor)
	 */
	public ServerBusService discoverService(Class cls, DomainServiceDescriptor csd) throws RemoteException {
		return _discoverService(cls, (JiniServiceDescriptor) csd);
	}

	/* (non-Javadoc)
	 * @see com.obnefen.eas.api.serverbus.DomainGroup#discoverServices(java.lang.Class, com.obnefen.eas.api.serverbus.DomainServiceDescriptor)
	 */
	public ServerBusService[] discoverServices(Class cls,
			DomainServiceDescriptor csd) throws RemoteException {
		return _discoverServices(cls, (JiniServiceDescriptor) csd);
	}

	/**
	 * Returning null makes fetchLookupCache create the cache without a listener and store none for
	 * the class.
	 */
	protected ServiceDiscoveryListener createServiceDiscoveryListenerForNewCache() {
		return null;
	}
}
