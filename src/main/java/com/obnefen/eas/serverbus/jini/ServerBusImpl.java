/*
 * Publishes services to Jini lookup services and hands out lazily created group objects: one per
 * cluster name and one for the domain, each constructed with this bus. publishService exports the
 * service over RMI-IIOP, registers its stub under its descriptor through a JoinManager and stores
 * that JoinManager, and revokeService ends the registration and unexports. The discovery, lease
 * renewal and service discovery managers are created once in the constructor and shared by every
 * registration.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.api.serverbus.DomainGroup;
import com.obnefen.eas.api.serverbus.DomainGroupListener;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.IOException;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.rmi.PortableRemoteObject;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.discovery.LookupDiscovery;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceDiscoveryManager;

import org.apache.log4j.Category;

/**
 * Server bus on Jini lookup services: services are registered with the lookup services named by
 * the locators (unicast discovery only), carrying their JiniServiceDescriptor as attribute, and
 * found through the lookup caches of the groups.
 */
public class ServerBusImpl implements ServerBus {
	private static final Category log = Category.getInstance(ServerBusImpl.class);

	String domainName;
	LookupDiscoveryManager discoveryManager;
	LeaseRenewalManager leaseRenewalManager;
	ServiceDiscoveryManager serviceDiscoveryManager;
	/**
	 * Service to its JoinManager, which keeps the registration alive.
	 */
	Map joinManagers = new Hashtable();
	/**
	 * Unlike joinManagers, this map is touched only inside the synchronized join methods, so a
	 * plain HashMap is enough.
	 */
	Map clusterGroups = new HashMap();
	JiniDomainGroup domainGroup;

	public ServerBusImpl(String domainName, LookupLocator[] locators) throws IOException {
		this.domainName = domainName;
		// NO_GROUPS turns off multicast group discovery, so only the given locators are contacted;
		// null means no discovery listener.
		discoveryManager = new LookupDiscoveryManager(LookupDiscovery.NO_GROUPS, locators, null);
		leaseRenewalManager = new LeaseRenewalManager();
		serviceDiscoveryManager = new ServiceDiscoveryManager(discoveryManager, leaseRenewalManager);
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * One group per cluster name; the listener is not used, Jini groups report no members.
	 */
	public synchronized ClusterGroup joinClusterGroup(String clusterName, ClusterGroupListener listener) throws IOException {
		JiniClusterGroup group = (JiniClusterGroup) clusterGroups.get(clusterName);
		if (group == null) {
			group = new JiniClusterGroup(this, clusterName);
			clusterGroups.put(clusterName, group);
		}
		return group;
	}

	public synchronized DomainGroup joinDomainGroup(DomainGroupListener listener) throws IOException {
		if (domainGroup == null)
			domainGroup = new JiniDomainGroup(this, domainName);
		domainGroup.addDomainGroupListener(listener);
		return domainGroup;
	}

	void publishService(ServerBusService service, JiniServiceDescriptor descriptor) throws IOException {
		// Export has to come first, since toStub works only on an exported object.
		PortableRemoteObject.exportObject(service);
		Remote stub = PortableRemoteObject.toStub(service);
		// The JoinManager keeps the stub registered with the discovered lookup services and renews
		// its leases through the shared LeaseRenewalManager; with a null ServiceIDListener the
		// assigned service ID is not reported.
		JoinManager jm = new JoinManager(stub, new Entry[]{descriptor}, (net.jini.lookup.ServiceIDListener) null,
				discoveryManager, leaseRenewalManager);
		// Keyed by the service object itself, so revokeService must be given the same instance
		// that was published.
		joinManagers.put(service, jm);
		if (log.isDebugEnabled())
			log.debug("publishService: " + descriptor.serverName + "/" + descriptor.clusterName + ", " + stub);
	}

	void revokeService(ServerBusService service) {
		// Removing the entry first means a second revoke of the same service finds no JoinManager
		// and only repeats the unexport, whose exception is caught below.
		JoinManager jm = (JoinManager) joinManagers.remove(service);
		if (jm != null)
			jm.terminate();
		// Unexport failures are logged, not thrown, so a revoke whose registration was terminated
		// still returns normally.
		try {
			PortableRemoteObject.unexportObject(service);
		} catch (Exception ex) {
			log.warn("revokeService: unable to unexport " + service, ex);
		}
	}
}
