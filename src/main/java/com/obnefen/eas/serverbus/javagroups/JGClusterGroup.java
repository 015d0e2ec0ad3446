/*
 * Cluster-level group member built on AbstractJGGroup. It serves the ClusterGroup API by casting
 * descriptors to JGServiceDescriptor and handing discovery and publishing to the base class's
 * underscore methods. It keeps two listener registries, a set of ClusterGroupListener for
 * membership changes and a map from service class to a set of ClusterServiceListener for service
 * events, and the handle methods fan each event out to them. The group name joins the domain and
 * cluster names, so it is narrower than the domain group of the same domain.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ClusterServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Category;

class JGClusterGroup
	extends AbstractJGGroup
	implements ClusterGroup
{
    JGClusterGroup(JGMemberInfo mi, PortableRemoteObjectState globalState)
    	throws Exception
    {
    	// By the time init runs, the field initializers below have run, so both listener
    	// registries already exist.
    	super(mi, globalState);
    	
    	// Initialize.
    	init();
    }
    
    // ClusterGroup //////////////////
    
	public void addClusterGroupListener(ClusterGroupListener l)
	{
		// Null listeners are ignored; a listener added twice is kept once, because the registry is
		// a set.
		if (l == null)
			return;
			
		synchronized (clusterGroupListeners)
		{
			clusterGroupListeners.add(l);
		}
	}
	
	public void removeClusterGroupListener(ClusterGroupListener l)
	{
		if (l == null)
			return;
			
		synchronized (clusterGroupListeners)
		{
			clusterGroupListeners.remove(l);
		}
	}
	
	public void addClusterServiceListener(ClusterServiceListener l, Class serviceClass)
	{
		HashSet listeners = null;
		// The map lock covers only finding or creating the per-class set, and the add locks that
		// set, so different service classes do not contend; put also runs for an existing set and
		// stores the same set again.
		synchronized (class2listeners)
		{
			listeners = (HashSet)class2listeners.get(serviceClass);
			if (listeners == null)
				listeners = new HashSet();
			class2listeners.put(serviceClass, listeners);
		}
		
		synchronized (listeners)
		{
			listeners.add(l);
		}
	}
	
	public void removeClusterServiceListener(ClusterServiceListener l, Class serviceClass)
	{
		HashSet listeners;
		synchronized (class2listeners)
		{
			// Removing for an unknown class does nothing, and a set that becomes empty stays in
			// the map.
			listeners = (HashSet)class2listeners.get(serviceClass);
		}
		
		if (listeners!= null)
		{
			synchronized (listeners)
			{
				listeners.remove(l);
			}
		}
	}
	
	/**
	 * Gathers the listeners of each registered class that the service's runtime class is, extends
	 * or implements. Example: a listener registered under both ServerBusService and a subinterface
	 * the service implements matches twice but appears once. The result is a new set, so callers
	 * can iterate it without locks.
	 */
	protected Collection collectServiceListeners(Object service)
	{
		HashSet result = new HashSet();
		synchronized (class2listeners)
		{
			Iterator classIterator = class2listeners.keySet().iterator();
			while (classIterator.hasNext())
			{
				Class clazz = (Class)classIterator.next();
				if (clazz.isAssignableFrom(service.getClass()))
				{
					HashSet listeners = (HashSet)class2listeners.get(clazz);
					synchronized (listeners)
					{
						result.addAll(listeners);
					}
				}
			}
		}
		
		return result;
	}

	protected void handleServiceAdded(JGServiceDescriptor serviceDescriptor, Object service)
	{
		if (log.isDebugEnabled())
			log.debug("handleServiceAdded(): service=" + service);
			
		Collection listeners = collectServiceListeners(service);
		
		// The service must be a ServerBusService; an exception from that cast or from a listener
		// leaves the later listeners uncalled.
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			ClusterServiceListener listener = (ClusterServiceListener)i.next();
			
			// Call the listener's method.
			listener.serviceAdded((ServerBusService)service, serviceDescriptor);
		}
	}

	protected void handleServiceRemoved(JGServiceDescriptor serviceDescriptor, Object service)
	{
		Collection listeners = collectServiceListeners(service);
		
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			ClusterServiceListener listener = (ClusterServiceListener)i.next();
			
			// Call the listener's method.
			listener.serviceRemoved((ServerBusService)service, serviceDescriptor);			
		}
	}

	protected void handleMembersJoined(JGMemberInfo[] memberInfos)
	{
		HashSet copy;
		synchronized (clusterGroupListeners)
		{
			// The set is cloned under its lock and iterated outside it, so listeners can change
			// registrations during the callback without a ConcurrentModificationException, and no
			// lock is held while they run.
			copy = (HashSet)clusterGroupListeners.clone();
		}
		Iterator i = copy.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			ClusterGroupListener listener = (ClusterGroupListener)i.next();
			
			// Call the listener's method.
			listener.membersJoined(memberInfos);
		}
	}

	protected void handleMembersLeft(JGMemberInfo[] memberInfos)
	{
		HashSet copy;
		synchronized (clusterGroupListeners)
		{
			copy = (HashSet)clusterGroupListeners.clone();
		}
		Iterator i = copy.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			ClusterGroupListener listener = (ClusterGroupListener)i.next();
			
			// Call the listener's method.
			listener.membersLeft(memberInfos);
		}
	}

	public ClusterServiceDescriptor createServiceDescriptor()
	{
		// The descriptor carries this member's cluster and server names.
		JGServiceDescriptor result = new JGServiceDescriptor();
		result.clusterName = myInfo.clusterName;
		result.serverName = myInfo.serverName;
		return result;
	}

	public ServerBusService discoverService(Class type, ClusterServiceDescriptor serviceDescriptor)
		throws IOException
	{
		return _discoverService(type, (JGServiceDescriptor)serviceDescriptor);
	}
	
	public ClusterServiceDescriptor[] discoverServiceDescriptors(Class serviceType)
		throws IOException
	{
		return _discoverServiceDescriptors(serviceType);
	}

	public ServerBusService[] discoverServices(Class type, ClusterServiceDescriptor serviceDescriptor)
		throws IOException
	{
		return _discoverServices(type, (JGServiceDescriptor)serviceDescriptor);
	}

	public String getClusterName()
	{
		return myInfo.clusterName;
	}

	public String getDomainName()
	{
		return myInfo.getDomainName();
	}

	public ClusterMemberInfo[] getMembers()
	{
		return _getMembers();
	}

	public void publishService(ServerBusService service, ClusterServiceDescriptor serviceDescriptor)
		throws IOException
	{
		_publishService(service, (JGServiceDescriptor)serviceDescriptor);
	}
	
	protected String getGroupName()
	{
		// Example: domain prod and cluster web give prod.web.
		return new StringBuffer().append(myInfo.domainName)
			.append(".").append(myInfo.clusterName)
			.toString();
	}

	private static final Category log = Category.getInstance(JGClusterGroup.class);
	
	/**
	 * Guarded by its own monitor in every method here.
	 */
	HashSet clusterGroupListeners = new HashSet();
	/**
	 * Maps a service Class to its HashSet of listeners; the map and each set are locked
	 * separately.
	 */
	final HashMap class2listeners = new HashMap();
}
