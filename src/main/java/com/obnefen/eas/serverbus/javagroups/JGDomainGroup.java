/*
 * Domain-level counterpart of JGClusterGroup on the same AbstractJGGroup base. It uses the same
 * two-tier listener scheme, here with DomainGroupListener and DomainServiceListener, and the same
 * delegation to the base's underscore discovery and publishing methods. Its group name is the
 * domain name alone: for domain prod it is prod, while a cluster in that domain uses prod.web. The
 * descriptors it creates carry no names, unlike those of the cluster group.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.serverbus.DomainGroup;
import com.obnefen.eas.api.serverbus.DomainGroupListener;
import com.obnefen.eas.api.serverbus.DomainMemberInfo;
import com.obnefen.eas.api.serverbus.DomainServiceDescriptor;
import com.obnefen.eas.api.serverbus.DomainServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Category;

class JGDomainGroup
	extends AbstractJGGroup
	implements DomainGroup
{
    JGDomainGroup(JGMemberInfo mi, PortableRemoteObjectState globalState)
    	throws Exception
    {
   		// init runs after the field initializers below, so both registries exist when it does.
   		super(mi, globalState);
    	
    	// Initialize.
    	init();
    }
	
    // DomainGroup /////////////////////////
    
	void addDomainGroupListener(DomainGroupListener l)
	{
		// Package-private, so only code in this package can register; nulls are skipped and
		// duplicates collapse in the set.
		if (l == null)
			return;
			
		synchronized (domainGroupListeners)
		{
			domainGroupListeners.add(l);
		}
	}

	void removeDomainGroupListener(DomainGroupListener l)
	{
		if (l == null)
			return;
			
		synchronized (domainGroupListeners)
		{
			domainGroupListeners.remove(l);
		}
	}
	
	protected void handleServiceAdded(JGServiceDescriptor serviceDescriptor, Object service)
	{
		if (log.isDebugEnabled())
			log.debug("handleServiceAdded(): service=" + service);
			
		// collectServiceListeners returns a fresh set, so the loop holds no lock; an exception
		// from the cast or from a listener leaves the later listeners uncalled.
		Collection listeners = collectServiceListeners(service);
		
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			DomainServiceListener listener = (DomainServiceListener)i.next();
			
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
			DomainServiceListener listener = (DomainServiceListener)i.next();
			
			// Call the listener's method.
			listener.serviceRemoved((ServerBusService)service, serviceDescriptor);
		}
	}

	protected void handleMembersJoined(JGMemberInfo[] memberInfos)
	{
		HashSet copy;
		synchronized (domainGroupListeners)
		{
			// Snapshot taken under the lock, then callbacks run outside it, so listeners may
			// change registrations while being called.
			copy = (HashSet)domainGroupListeners.clone();
		}
		Iterator i = copy.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			DomainGroupListener listener = (DomainGroupListener)i.next();
			
			// Call the listener's method.
			listener.membersJoined(memberInfos);
		}
	}

	protected void handleMembersLeft(JGMemberInfo[] memberInfos)
	{
		HashSet copy;
		synchronized (domainGroupListeners)
		{
			copy = (HashSet)domainGroupListeners.clone();
		}
		Iterator i = copy.iterator();
		while (i.hasNext())
		{
			// Extract the listener.
			//
			DomainGroupListener listener = (DomainGroupListener)i.next();
			
			// Call the listener's method.
			listener.membersLeft(memberInfos);
		}
	}

	public DomainServiceDescriptor createServiceDescriptor()
	{
		// No server, cluster or domain names are filled in here.
		JGServiceDescriptor result = new JGServiceDescriptor();

		return result;
	}

	public ServerBusService discoverService(Class type, DomainServiceDescriptor serviceDescriptor)
		throws IOException
	{
		return _discoverService(type, (JGServiceDescriptor)serviceDescriptor);
	}

	public ServerBusService[] discoverServices(Class type, DomainServiceDescriptor serviceDescriptor)
		throws IOException
	{
		return _discoverServices(type, (JGServiceDescriptor)serviceDescriptor);
	}

	public String getDomainName()
	{
		return myInfo.getDomainName();
	}

	public DomainMemberInfo[] getMembers()
	{
		return _getMembers();
	}

	public void publishService(ServerBusService service, DomainServiceDescriptor serviceDescriptor)
		throws IOException
	{
		_publishService(service, (JGServiceDescriptor)serviceDescriptor);
	}

	protected String getGroupName()
	{
		return myInfo.domainName;
	}

	public void addDomainServiceListener(DomainServiceListener l, Class serviceClass)
	{
		HashSet listeners = null;
		// The per-class set is created on first use; the map lock covers only the lookup and put,
		// and the add locks the set itself.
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
	
	public void removeDomainServiceListener(DomainServiceListener l, Class serviceClass)
	{
		HashSet listeners = null;
		synchronized (class2listeners)
		{
			// Sets left empty by removal stay in the map.
			listeners = (HashSet)class2listeners.get(serviceClass);
		}
		
		if (listeners != null)
		{
			synchronized (listeners)
			{
				listeners.remove(l);
			}
		}
	}
	
	/**
	 * Matches on assignability to the service's runtime class and merges into one set, so a
	 * listener registered under several matching classes is called once per event.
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

	static final Category log = Category.getInstance(JGDomainGroup.class);

	HashSet domainGroupListeners = new HashSet();
	HashMap class2listeners = new HashMap();
}
