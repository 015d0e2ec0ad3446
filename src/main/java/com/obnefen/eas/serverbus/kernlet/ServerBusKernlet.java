/*
 * Creates the JGroups server bus in doInit from the server, domain and node names and the
 * remote-object state, then offers it to the bean context as the ServerBus service. doDestroy
 * revokes that service before closing the bus. Every requestor receives the same bus instance;
 * there are no selectors and release does nothing.
 */
package com.obnefen.eas.serverbus.kernlet;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.serverbus.javagroups.ServerBusImpl;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.util.ArrayIterator;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

/**
 * Kernlet "ServerBus": publishes the server bus (JGroups, configured by config/jgroups.conf) to
 * the other kernlets. Clusters are joined when a clustered system container asks for them.
 */
public class ServerBusKernlet extends AbstractEASKernlet
	implements BeanContextServiceProvider
{
	protected ServerBusImpl bus;

	public ServerBusKernlet()
	{
		setRunLevel(5);
		setName("ServerBus");
	}

	protected void doConfigure() throws KernletConfigurationException
	{
	}

	protected void doInit() throws KernletInitException
	{
		super.doInit();
		bus = new ServerBusImpl(Util.getServerName(), Util.getDomainName(), Util.getNodeName(),
			PortableRemoteObjectExt.getState());
		((BeanContextServices) getBeanContext()).addService(ServerBus.class, this);
	}

	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();
		((BeanContextServices) getBeanContext()).revokeService(ServerBus.class, this, true);
		// The service was revoked just above with current users told to stop at once, so no
		// requestor is handed the bus while its channels close.
		bus.close();
	}

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
	{
		return ArrayIterator.EMPTY;
	}

	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
	{
		// Selector and service class are ignored, since this provider is registered only for
		// ServerBus.class.
		return bus;
	}

	public void releaseService(BeanContextServices bcs, Object requestor, Object service)
	{
	}
}
