/*
 * Offers inbound messaging providers of one connector as a bean context service. The constructor
 * creates one InboundMessagingProviderImpl for each message listener declared by the connector's
 * inbound resource adapter. getService returns the first provider whose listener type matches the
 * request, but only when the request names this connector's display name.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.metamodel.MessageListener;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingRequest;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

public class InboundMessagingService implements BeanContextServiceProvider {

	/**
	 * Filled once in the constructor, one entry per listener in declaration order; the array is
	 * empty when no listeners are declared.
	 */
	final InboundMessagingProviderImpl[] providers;

	final String connectorName;

	InboundMessagingService(ClassLoader connectorClassLoader, ResourceAdapterController installer, ComponentTransactionManager txManager) {
		// getService compares this display name with the resource adapter name of each request.
		connectorName = installer.connector.getDisplayName();

		MessageListener[] listeners = installer.connector.getInboundResourceAdapter().getMessageListeners();
		providers = new InboundMessagingProviderImpl[listeners == null ? 0 : listeners.length];
		for (int i = 0; i < providers.length; i++) {
			providers[i] = new InboundMessagingProviderImpl(connectorClassLoader, installer.ra, txManager, listeners[i]);
		}
	}

	// ----------------------------------------------------
	// Implementation
	// ----------------------------------------------------

	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
		if (serviceClass != InboundMessagingProvider.class) {
			return null;
		}

		// Requests with any other selector type get no provider.
		if (!(serviceSelector instanceof InboundMessagingRequest)) {
			return null;
		}

		InboundMessagingRequest spec = (InboundMessagingRequest) serviceSelector;

		if (!spec.getResourceAdapterName().equals(connectorName)) {
			return null;
		}

		for (int i = 0; i < providers.length; i++) {

			Class providerType = providers[i].getMessageListenerType();
			Class endpointType = spec.getMessagingType();
			// The name comparison lets a match succeed when the same interface was loaded by
			// different class loaders, where the identity check fails; the first matching provider
			// wins.
			if (providerType == endpointType || providerType.getName().equals(endpointType.getName())) {
				return providers[i];
			}
		}

		// Null means this connector has no provider for the requested messaging type.
		return null;
	}

	public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
		// Nothing to do
	}

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
		return null;
	}
}
