/*
 * Keeps a set of cluster service listeners for one lookup cache and forwards service added and
 * removed events to each of them. Adding and removing lock the set. Dispatch copies the set to an
 * array under the lock and then calls the listeners without holding it, so a listener may add or
 * remove listeners during a callback.
 */
package com.obnefen.eas.serverbus.jini;

import com.obnefen.eas.api.serverbus.ClusterServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.util.HashSet;
import java.util.Set;

public class ClusterGroupServiceDiscoveryListener extends
		JiniGroupServiceDiscoveryListener {
	/**
	 * Guarded by its own monitor; as a HashSet it keeps one entry when the same listener is added
	 * twice.
	 */
	Set listeners;

	public ClusterGroupServiceDiscoveryListener() {
		listeners = new HashSet();
	}

	protected void addListener(ClusterServiceListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		} else {
			throw new IllegalArgumentException("listener arg is null");
		}
	}

	protected void removeListener(ClusterServiceListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected boolean hasListeners() {
		synchronized (listeners) {
			return !listeners.isEmpty();
		}
	}

	protected void dispatchServiceAdded(ServerBusService service,
			JiniServiceDescriptor descriptor) {
		ClusterServiceListener[] arr = null;

		synchronized (listeners) {
			arr = new ClusterServiceListener[listeners.size()];
			listeners.toArray(arr);
		}

		for (int i = 0; i < arr.length; i++) {
			arr[i].serviceAdded(service, descriptor);
		}
	}

	protected void dispatchServiceRemoved(ServerBusService service,
			JiniServiceDescriptor descriptor) {
		ClusterServiceListener[] arr = null;

		synchronized (listeners) {
			arr = new ClusterServiceListener[listeners.size()];
			listeners.toArray(arr);
		}

		for (int i = 0; i < arr.length; i++) {
			arr[i].serviceRemoved(service, descriptor);
		}
	}
}
