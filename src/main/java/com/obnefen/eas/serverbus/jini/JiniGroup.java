/*
 * Shared base for the cluster and domain groups: keeps one Jini LookupCache per service class,
 * created on first use from a template built with the subclass's cache descriptor, and answers
 * discovery from those caches. Subclasses supply the template entry and, optionally, a discovery
 * listener that is stored per class alongside the cache. Discovery narrows cache results by server
 * name with GroupServiceItemFilter; publishing stamps the local node name on the descriptor and
 * hands the service to the server bus.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ServerBusService;
import com.obnefen.eas.util.Util;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceItemFilter;

import org.apache.log4j.Category;

/**
 * Factored out functionality from JiniClusterGroup and JiniDomainGroup.
 */
abstract class JiniGroup {
	private static final Category log;

	ServerBusImpl serverBus;
	/**
	 * Both maps are keyed by service class; serviceDiscoveryListeners has an entry only where the
	 * subclass returned a listener for that class's cache.
	 */
	Map lookupCaches;
	Map serviceDiscoveryListeners;
	static Class jiniGroupClass;

	static {
		// Resolves this class by name once to create the log4j category shared by all instances
		// and by the filter.
		Class tmpCls = jiniGroupClass;
		if (tmpCls == null) {
			try {
				tmpCls = Class.forName("com.obnefen.eas.serverbus.jini.JiniGroup");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			jiniGroupClass = tmpCls;
		}
		log = Category.getInstance(tmpCls);
	}

	public JiniGroup(ServerBusImpl sb) {
		serverBus = sb;
		lookupCaches = new Hashtable();
		serviceDiscoveryListeners = new Hashtable();
	}

	/**
	 * Factory method for ServiceDiscoveryListener created for a new
	 * LookupCache. Must return null if listening not needed.
	 */
	protected abstract ServiceDiscoveryListener createServiceDiscoveryListenerForNewCache();

	protected abstract JiniServiceDescriptor createCacheServiceDescriptor();

	protected LookupCache fetchLookupCache(Class cls) throws RemoteException {
		LookupCache lc = null;

		// The lock is held across the check, the cache creation and the put, so concurrent callers
		// for the same class get one cache rather than two.
		synchronized (lookupCaches) {
			lc = (LookupCache) lookupCaches.get(cls);
			if (lc != null) {
				if (log.isDebugEnabled()) {
					log.debug("fetchLookupCache: found in cache: " + lc);
				}
				return lc;
			} else {
				JiniServiceDescriptor jsd = createCacheServiceDescriptor();

				if (log.isDebugEnabled()) {
					log.debug("fetchLookupCache(): creating new LookupCache, type=" + cls.getName() + ", cacheEntry.clusterName=" + jsd.clusterName + ", cacheEntry.serverName=" + jsd.serverName);
				}

				// Matches services implementing cls whose descriptor entry matches jsd, with null
				// fields matching anything.
				ServiceTemplate st = new ServiceTemplate(null, new Class[]{cls}, new Entry[]{jsd});
				ServiceDiscoveryListener sdl = createServiceDiscoveryListenerForNewCache();
				// The listener is given to the cache at creation; if this call throws, nothing is
				// stored for cls.
				lc = serverBus.serviceDiscoveryManager.createLookupCache(st, null, sdl);
				lookupCaches.put(cls, lc);

				if (sdl != null) {
					synchronized (serviceDiscoveryListeners) {
						serviceDiscoveryListeners.put(cls, sdl);
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("fetchLookupCache: created new LookupCache for type=" + cls.getName() + ", result=" + lc);
				}

				return lc;
			}
		}
	}

	protected void _publishService(ServerBusService sbs, JiniServiceDescriptor csd) throws IOException {
		csd.nodeName = getNodeName();
		serverBus.publishService(sbs, csd);
	}

    protected String getNodeName() {
        return Util.getNodeName();
    }

	/**
	 * With no cache for cls nothing is discarded and the call only logs.
	 */
	public void discardDiscoveredService(Class cls, Object proxy) {
		LookupCache lc = null;
		synchronized (lookupCaches) {
			lc = (LookupCache) lookupCaches.get(cls);
		}
		if (lc != null) {
			lc.discard(proxy);
		}
		if (log.isDebugEnabled()) {
			log.debug("discardDiscoveredService(): type=" + cls.getName() + ", service=" + proxy + ", lookupCache=" + lc);
		}
	}

	public void revokeService(ServerBusService sbs) {
		serverBus.revokeService(sbs);
	}

	protected ServerBusService _discoverService(Class cls, JiniServiceDescriptor csd) throws RemoteException {
		// A null server name in the descriptor accepts any server; otherwise only equal server
		// names pass. Returns the first match, or null when the cache holds none.
		ServiceItemFilter filter = new GroupServiceItemFilter(csd.getServerName());
		LookupCache lc = fetchLookupCache(cls);
		ServiceItem item = lc.lookup(filter);

		if (log.isDebugEnabled()) {
			log.debug("_discoverService() type=" + cls.getName() + ", serverName=" + csd.serverName + ", clusterName=" + csd.clusterName + ", result=" + ((item == null) ? "null" : item.service));
		}

		return (item != null) ? (ServerBusService) item.service : null;
	}

	protected ServerBusService[] _discoverServices(Class cls, JiniServiceDescriptor csd) throws RemoteException {
		ServiceItemFilter filter = new GroupServiceItemFilter(csd.getServerName());
		LookupCache lc = fetchLookupCache(cls);
		// Integer.MAX_VALUE asks for every matching item, so the result holds all cached matches
		// and may be empty.
		ServiceItem[] items = lc.lookup(filter, Integer.MAX_VALUE);
		ServerBusService[] arr = new ServerBusService[items.length];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (ServerBusService) items[i].service;
		}
		return arr;
	}

	protected ArrayList _discoverServiceDescriptors(Class cls) throws RemoteException {
		LookupCache lc = fetchLookupCache(cls);
		// No filter: one item may contribute several descriptor entries, and an item without one
		// contributes nothing.
		ServiceItem[] items = lc.lookup(null, Integer.MAX_VALUE);
		ArrayList list = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			Entry[] entries = items[i].attributeSets;
			for (int j = 0; j < entries.length; j++) {
				if (entries[j] instanceof JiniServiceDescriptor) {
					list.add(entries[j]);
				}
			}
		}
		return list;
	}

	static class GroupServiceItemFilter implements ServiceItemFilter {

		String serverName;

		GroupServiceItemFilter(String serverName) {
			this.serverName = serverName;
		}

		/**
		 * Only the first JiniServiceDescriptor entry decides. Example: a filter for server A given
		 * entries [another entry, descriptor with serverName B, descriptor with A] rejects the
		 * item, because B is checked first. Items with null attributes or no descriptor are
		 * rejected.
		 */
		public boolean check(ServiceItem item) {
			Entry[] entries = item.attributeSets;

			if (log.isDebugEnabled()) {
				log.debug("GroupServiceItemFilter.check(): entries=" + (entries != null ? String.valueOf(entries.length) : "null"));
			}

			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					if (log.isDebugEnabled()) {
						log.debug("# entries[" + i + "]=" + entries[i]);
					}
					if (entries[i] instanceof JiniServiceDescriptor) {
						JiniServiceDescriptor jsd = (JiniServiceDescriptor) entries[i];
						if (log.isDebugEnabled()) {
							log.debug("GroupServiceItemFilter.check(): serverName=" + serverName + ", jsd.serverName=" + jsd.serverName + ", jsd.clusterName=" + jsd.clusterName);
						}
						if (this.serverName != null) {
							return this.serverName.equals(jsd.serverName);
						} else {
							return true;
						}
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}
}
