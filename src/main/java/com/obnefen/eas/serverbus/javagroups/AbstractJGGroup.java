/*
 * Keeps a JGroups group of servers in step through a replicated table that maps each member's
 * address to its member info, which includes the service stubs it publishes. Table callbacks and
 * view changes arrive in the nested notification handler, which runs each one privileged with the
 * shared remoting state pushed and passes it to the service manager. The service manager keeps one
 * participant per server name, diffs each new service set against the last one seen, and reports
 * joins, departures and service changes through the abstract hooks that subclasses implement. init
 * must run once after construction, since it creates the channel and table that most other methods
 * read. Publishing or revoking a service rewrites this member's own table entry so the others
 * learn of it.
 */
package com.obnefen.eas.serverbus.javagroups;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.api.serverbus.ServerBusService;
import com.obnefen.eas.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashtable;
import org.omg.CORBA.portable.ObjectImpl;

abstract class AbstractJGGroup
{
  private final static Category log= Category.getInstance(AbstractJGGroup.class);

  // protocol stack
  static final String fallbackChannelProperties
          = "UDP(mcast_addr=224.0.0.36;mcast_port=55566;ip_ttl=32;down_thread=false;up_thread=false;mcast_send_buf_size=150000;mcast_recv_buf_size=80000;"
          +"use_incoming_packet_handler=false;use_outgoing_packet_handler=false):"
          + "PING(timeout=2000;num_initial_members=3;down_thread=false;up_thread=false):"
          + "MERGE2(min_interval=5000;max_interval=10000):"
          + "FD_SOCK(down_thread=false;up_thread=false):VERIFY_SUSPECT(timeout=1500;down_thread=false;up_thread=false):"
          + "pbcast.NAKACK(gc_lag=50;retransmit_timeout=600,1200,2400,4800;down_thread=false;up_thread=false):"
          + "UNICAST(timeout=600,1200,2400,4800;down_thread=false;up_thread=false):"
          + "pbcast.STABLE(desired_avg_gossip=20000;down_thread=false;up_thread=false):"
          + "FRAG(frag_size=16000;down_thread=false;up_thread=false):"
          + "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=false;down_thread=false;up_thread=false):"
          + "pbcast.STATE_TRANSFER(down_thread=false;up_thread=false)"
          ;

  /**
   * Used in init as the channel name, so members that return the same name form one group; it also
   * heads the debug dump.
   */
  abstract protected String getGroupName();
  /**
   * Receives only the joined members whose info was already in the table; the rest wait in
   * pendingNewAddresses until a later table callback.
   */
  abstract protected void handleMembersJoined(JGMemberInfo[] memberInfos);
  /**
   * The array has one slot per departed address, in the order given; a slot is null when the table
   * held no info for that address.
   */
  abstract protected void handleMembersLeft(JGMemberInfo[] memberInfos);
  /**
   * Called for each service found new in a member's set. It is also called for every known service
   * of a server when its address rejoins, so the same service can be reported more than once.
   */
  abstract protected void handleServiceAdded(JGServiceDescriptor sd, Object service);
  abstract protected void handleServiceRemoved(JGServiceDescriptor sd, Object service);

  /**
   * Splits the addresses by whether the table already has member info for them. Known ones are
   * marked active and reported, and unknown ones are parked for a retry. Example: a view adds A
   * and B, but only A's entry has arrived, so handleMembersJoined gets [info of A] and B stays
   * pending.
   */
  protected final void addressesJoined(Vector newAddresses)
  {
    JGMemberInfo[] memberInfos = null;
    ArrayList al = new ArrayList();
    for (int n=0;n<newAddresses.size();n++)
    {
      Address a = (Address) newAddresses.get(n);
      JGMemberInfo mi = serviceManager.getMemberInfo(a);
      if (mi == null)
      {
        pendingNewAddresses.add(a);
      }
      else
      {
        if (mi != null)
        {
          al.add(mi);
        }
        serviceManager.addressJoined (a);
      }  
    }
    // No hook call when the input is empty or when all of its addresses were parked.
    if (al.size() > 0)
    {
      memberInfos = new JGMemberInfo[al.size()];
      al.toArray(memberInfos);
      handleMembersJoined(memberInfos);
    }
  }

  /**
   * Reads each member info before addressLeft runs, so the hook still gets it. Table entries and
   * participants are not removed here.
   */
  final protected void addressesLeft(Vector oldAddresses)
  {
    JGMemberInfo[] memberInfos = new JGMemberInfo[oldAddresses.size()];
    for (int n=0;n<oldAddresses.size();n++)
    {
      Address a = (Address) oldAddresses.get(n);
      memberInfos[n] = serviceManager.getMemberInfo(a);
      serviceManager.addressLeft (a);
    }
    handleMembersLeft(memberInfos);
  }

  /**
   * Listener registered on the replicated table in init. Each public callback wraps its work in a
   * privileged action with globalState pushed, so the table's thread runs it with this group's
   * remoting state, and exceptions are printed rather than thrown back into the table.
   */
  class NotificationHandler
  implements ReplicatedHashtable.Notification
  {
    public void entryRemoved(final Object key)
    {
      class MyPrivilegedAction implements java.security.PrivilegedAction
      {
          Object key;
          MyPrivilegedAction (Object key)
          {
            this.key = key;
          }
          public Object run()
          {
            try
            {
              // Pushed here and popped in finally, so the state stack stays balanced even when the
              // handler throws.
              PortableRemoteObjectExt.pushState(globalState);
              _entryRemoved (key);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            finally
            {
              PortableRemoteObjectExt.popState();
            }
            return null;
          }
      }
      // doPrivileged runs the action with this code's own permissions rather than those of the
      // callers further up the stack.
      AccessController.doPrivileged (new MyPrivilegedAction (key));
    }

    /**
     * When this member's own address is removed, its entry is put straight back and its services
     * are recomputed, so it stays visible. Removal of any other address drops that server's
     * services. Keys that are not addresses are only logged.
     */
    void _entryRemoved(Object key)
    {
      if (log.isDebugEnabled()) log.debug("ReplicatedHashtable >> Removed "+key);
      // Any table callback is a chance to finish joins that were parked because their member info
      // had not yet arrived.
      checkPendingNewAddresses();
      if (key instanceof Address)
      {
        Address address = (Address) key;
        if (myInfo.address.equals(address))
        {
          synchronized (addr2memberinfo) {
            addr2memberinfo.put (myInfo.address, myInfo);
          }
          serviceManager.updateServices (myInfo.address, myInfo);
        }
        else
        {
          serviceManager.removeServices (address);
        }
      }
    }

    public void entrySet (final Object key, final Object value)
    {
      class MyPrivilegedAction implements java.security.PrivilegedAction
      {
          Object key;
          Object value;
          MyPrivilegedAction (Object key, Object value)
          {
            this.key = key;
            this.value = value;
          }
          public Object run()
          {
            try
            {
              PortableRemoteObjectExt.pushState(globalState);
              _entrySet (key, value);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            finally
            {
              PortableRemoteObjectExt.popState();
            }
            return null;
          }
      }
      AccessController.doPrivileged (new MyPrivilegedAction (key, value));
    }

    /**
     * Handles a put of member info. An entry that uses this server's name under another address is
     * deleted, so only this member holds the name. All other puts, this member's own included, go
     * to updateServices. Example: this is server S at address X; when Y puts info named S, Y's
     * entry is removed.
     */
    void _entrySet (Object key, Object value)
    {
      if (log.isDebugEnabled()) log.debug("ReplicatedHashtable >> Put: key="+key+", value="+value);
      checkPendingNewAddresses();
      if (value instanceof JGMemberInfo)
      {
        JGMemberInfo mi = (JGMemberInfo) value;
        if (myInfo.serverName.equals(mi.serverName) && !myInfo.address.equals(mi.address))
        {
          // discard dup ...
          synchronized (addr2memberinfo) {
            addr2memberinfo.remove(mi.address);
          }
        }
        else
        {
          serviceManager.updateServices ((Address)key, (JGMemberInfo)value);
        }
      }
    }

    /**
     * Copies and clears the list before retrying, because addressesJoined appends addresses whose
     * info is still missing back onto pendingNewAddresses. The same thread already holds that
     * Vector's lock, so the re-entry does not block.
     */
    private void checkPendingNewAddresses()
    {
      synchronized (pendingNewAddresses) {
        if (pendingNewAddresses.size()>0)
        {
          Vector newAddresses = (Vector) pendingNewAddresses.clone();
          pendingNewAddresses.clear();
          addressesJoined (newAddresses);
        }
      }
    }

    public void viewChange (final Vector newV, final Vector oldV)
    {
      class MyPrivilegedAction implements java.security.PrivilegedAction
      {
          Vector newV;
          Vector oldV;
          MyPrivilegedAction (Vector newV, Vector oldV)
          {
            this.newV = newV;
            this.oldV = oldV;
          }
          public Object run()
          {
            try
            {
              PortableRemoteObjectExt.pushState(globalState);
              _viewChange (newV, oldV);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            finally
            {
              PortableRemoteObjectExt.popState();
            }
            return null;
          }
      }
      AccessController.doPrivileged (new MyPrivilegedAction (newV, oldV));
    }

    /**
     * Joins are handled before departures. The active set is then rebuilt from the channel's
     * current view, which overrides whatever the per-address steps left in it.
     */
    void _viewChange (Vector newV, Vector oldV)
    {
      if (newV != null && newV.size()>0)
      {
        printView (newV);
        addressesJoined (newV);
      }
      if (oldV != null && oldV.size()>0)
      {
        printView (oldV);
        addressesLeft (oldV);
      }
      serviceManager.syncActiveAddresses();
      serviceManager.printMemberInfo();
    }

    void printView(final Vector v)
    {
      if (log.isDebugEnabled())
      {
        Iterator i = v.iterator();
        while (i.hasNext())
        {
          log.debug("  " + i.next());
        }
      }
    }

    public void contentsSet(java.util.Map map)
    {
      throw new UnsupportedOperationException("NYI - New in JGroups-2.2");
    }
  }

  /**
   * Tracks services per server name rather than per address, so a server that comes back under a
   * new address keeps one participant. Its methods synchronize on the manager, and also on the
   * table, the active set or a participant while touching those.
   */
  class ServiceManager
  {
    /**
     * Last member info and service set seen for one server name. Participants are created in
     * updateServices, and no method here removes one from the map.
     */
    final class Participant
    {
      JGMemberInfo memberInfo;
      ServiceHashSet services;
      Participant(JGMemberInfo memberInfo)
      {
        this.memberInfo = memberInfo;
        this.services = new ServiceHashSet();
      }
    }

    HashMap  servername2participant = new HashMap();
    /**
     * Addresses in the current view. Discovery that searches across servers only looks at servers
     * whose address is in this set.
     */
    HashSet  activeAddresses        = new HashSet();

    /**
     * Diffs the participant's old set against the new info with containsStub, then adopts the new
     * set and info. Example: old {A,B} and new {B,C} give C added and A removed. A participant
     * created on first sight starts with an empty set, so all of its services count as added.
     * Hooks fire after the participant lock is released, adds before removes.
     */
    synchronized void updateServices (Address address, JGMemberInfo memberInfo)
    {
      if (log.isDebugEnabled()) log.debug("ServiceManager.updateServices; address="+address+", memberInfo="+memberInfo);
      Participant p = null;
      synchronized (servername2participant)
      {
        p = (Participant) servername2participant.get (memberInfo.serverName);
        if (p==null)
        {
          p = new Participant (memberInfo);
          servername2participant.put (memberInfo.serverName, p);
        }
      }
      ArrayList servicesAdded   = new ArrayList();
      ArrayList servicesRemoved = new ArrayList();
      synchronized (p)
      {
        Iterator oldIterator = p.services.iterator();
        while (oldIterator.hasNext())
        {
          ObjectImpl service = (ObjectImpl) oldIterator.next();
          if (!memberInfo.services.containsStub (service))
          {
            if (log.isDebugEnabled()) log.debug("updateServices(), detected removed service: ");
            servicesRemoved.add (service);
          }
        }
        Iterator newIterator = memberInfo.services.iterator();
        while (newIterator.hasNext())
        {
          ObjectImpl service = (ObjectImpl) newIterator.next();
          if (!p.services.containsStub (service))
          {
            if (log.isDebugEnabled()) log.debug("updateServices(), detected added service: ");
            servicesAdded.add (service);
          }
        }
        // The participant now holds the same set object as memberInfo.
        p.services = memberInfo.services;
        p.memberInfo = memberInfo;
      }
      JGServiceDescriptor serviceDescriptor = new JGServiceDescriptor();
      serviceDescriptor.serverName  = p.memberInfo.serverName;
      serviceDescriptor.clusterName = myInfo.clusterName;
      serviceDescriptor.nodeName    = p.memberInfo.nodeName;
      // iterate over added services, fire listeners if any ...
      for (int n=0;n<servicesAdded.size();n++)
      {
        handleServiceAdded (serviceDescriptor, servicesAdded.get(n));
      }
      // iterate over removed services, fire listeners if any ...
      for (int n=0;n<servicesRemoved.size();n++)
      {
        handleServiceRemoved (serviceDescriptor, servicesRemoved.get(n));
      }
    }

    /**
     * Finds the participant whose last info carries this address; if several match, the last one
     * in map order wins. Under its lock its set is swapped for an empty one, and a removal hook
     * fires for each service in the snapshot. The participant stays in the map with its old info.
     */
    private synchronized void removeServices (Address address)
    {
      Participant found = null;
      synchronized (servername2participant)
      {
        Iterator i = servername2participant.values().iterator();
        while (i.hasNext())
        {
          Participant p = (Participant) i.next();
          if (address.equals(p.memberInfo.address)) found = p;
        }
      }
      // Nothing to report when no participant has this address.
      if (found == null) return;
      ArrayList servicesRemoved;
      synchronized (found)
      {
        servicesRemoved = new ArrayList(found.services);
        found.services = new ServiceHashSet();
      }
      JGServiceDescriptor serviceDescriptor = new JGServiceDescriptor();
      serviceDescriptor.serverName  = found.memberInfo.serverName;
      serviceDescriptor.clusterName = myInfo.clusterName;
      serviceDescriptor.nodeName    = found.memberInfo.nodeName;
      for (int n=0;n<servicesRemoved.size();n++)
      {
        handleServiceRemoved (serviceDescriptor, servicesRemoved.get(n));
      }
    }

    /**
     * Uses the participant map, not the table, so it returns the address last seen for the name
     * even after that name's table entry is gone.
     */
    synchronized Address getAddressForServer (String serverName)
    {
      JGMemberInfo serverMemberInfo = getMemberInfo (serverName);
      if (serverMemberInfo != null)
      {
        return serverMemberInfo.address;
      }
      return null;
    }

    synchronized Participant getParticipant(String serverName)
    {
      return (Participant) servername2participant.get(serverName);
    }

    /**
     * Reads the replicated table, unlike the overload by name, which reads the participant map.
     * The two can differ, for example after removeServices, which leaves the participant's info in
     * place while the table entry is gone.
     */
    synchronized JGMemberInfo getMemberInfo(Address address)
    {
      JGMemberInfo info = null;
      synchronized (addr2memberinfo)
      {
        info  = (JGMemberInfo) addr2memberinfo.get (address);
      }
      return info;
    }

    synchronized JGMemberInfo getMemberInfo(String serverName)
    {
      Participant p = getParticipant(serverName);
      if (p != null)
      {
        return p.memberInfo;
      }
      return null;
    }

    synchronized ServiceHashSet getServiceCollection(String serverName)
    {
      Participant p = getParticipant(serverName);
      if (p != null)
      {
        return p.services;
      }
      if (log.isDebugEnabled()) log.debug("ServiceManager.getServiceCollection(): serverName="+serverName+" --> NULL");
      return null;
    }

    /**
     * Maps each active address to a server name through the table. Addresses that have no entry
     * yet are skipped, and two addresses carrying the same name yield one name.
     */
    synchronized Set getActiveServerNames ()
    {
      HashSet result = new HashSet();
      synchronized (activeAddresses)
      {
        Iterator i = activeAddresses.iterator();
        while (i.hasNext())
        {
          Address address = (Address) i.next();
          JGMemberInfo memberInfo = null;
          synchronized (addr2memberinfo) {
            memberInfo  = (JGMemberInfo) addr2memberinfo.get (address);
          }
          if (memberInfo != null)
          {
            result.add(memberInfo.serverName);
          }
        }
        return result;
      }
    }

    /**
     * Returns the map's live key view, not a copy, so callers iterate it while holding this
     * manager's lock, as getServiceDescriptor does.
     */
    synchronized Set getServerNames()
    {
      return servername2participant.keySet();
    }

    /**
     * Searches all participants, active or not, and returns a descriptor for the first server in
     * hash order whose set holds the stub. Returns null when no server holds it.
     */
    synchronized JGServiceDescriptor getServiceDescriptor (Object service)
    {
      // returns a service descriptor for the given service stub ...
      Set serverNames = getServerNames();
      Iterator i = serverNames.iterator();
      while (i.hasNext())
      {
        String serverName = (String) i.next();
        JGMemberInfo serverMemberInfo = getMemberInfo(serverName);
        if (containsService(serverName, service))
        {
          JGServiceDescriptor result = new JGServiceDescriptor();
          result.serverName  = serverName;
          result.clusterName = myInfo.clusterName;
          result.nodeName    = serverMemberInfo.nodeName;
          return result;
        }
      }
      return null;
    }

    /**
     * Adds a descriptor for each service on an active server whose class is assignable to
     * serviceType. The descriptors go into a HashSet, so whether several matches on one server
     * collapse into one depends on the descriptor's equality.
     */
    synchronized JGServiceDescriptor[] getServiceDescriptors (Class serviceType)
    {
      Set discoveredServiceDescriptors = new HashSet();

      Set serverNames = getActiveServerNames();
      Iterator i = serverNames.iterator();
      while (i.hasNext())
      {
        String serverName = (String) i.next();
        Collection services = getServiceCollection(serverName);
        if (services != null)
        {
          Iterator serviceIterator = services.iterator();
          while (serviceIterator.hasNext())
          {
            Object service = serviceIterator.next();
            if (serviceType.isAssignableFrom (service.getClass()))
            {
              JGMemberInfo mi = getMemberInfo(serverName);
              JGServiceDescriptor sd = new JGServiceDescriptor();
              sd.clusterName = myInfo.clusterName;
              sd.serverName  = serverName;
              sd.nodeName    = mi.nodeName;
              discoveredServiceDescriptors.add(sd);
            }
          }
        }
      }

      JGServiceDescriptor[] result = new JGServiceDescriptor[discoveredServiceDescriptors.size()];
      discoveredServiceDescriptors.toArray(result);
      return result;
    }

    /**
     * Returns false for an unknown server name. Otherwise it compares through containsStub, so the
     * argument must be an ObjectImpl stub or the cast throws.
     */
    synchronized boolean containsService (String serverName, Object service)
    {
      ServiceHashSet serviceCollection = getServiceCollection (serverName);
      if (serviceCollection != null)
      {
        return serviceCollection.containsStub((ObjectImpl)service);
      }
      return false;
    }

    /**
     * Returns the first element of that server's set whose class is assignable to type, in the
     * set's iteration order. The server does not have to be active.
     */
    synchronized ServerBusService discoverService (Class type, String serverName)
    {
      if (log.isDebugEnabled()) log.debug("ServiceManager.discoverService(): type="+type.getName()+", serverName="+serverName);
      // get all services from the participant identified by serverName ...
      Collection col = getServiceCollection(serverName);
      if (col != null)
      {
        Iterator i = col.iterator();
        while (i.hasNext())
        {
          ServerBusService service = (ServerBusService) i.next();
          if (log.isDebugEnabled()) log.debug("looking at class="+service.getClass().getName());
          if (type.isAssignableFrom(service.getClass()))
          {
            if (log.isDebugEnabled()) log.debug("ServiceManager.discoverService(): result="+service);
            return service;
          }
        }
      }
      if (log.isDebugEnabled()) log.debug("ServiceManager.discoverService(): result=NULL");
      return null;
    }

    /**
     * A descriptor with a server name restricts the search to that one server. A null name
     * searches the active servers in hash order and returns the first hit.
     */
    synchronized  ServerBusService discoverService (Class type, JGServiceDescriptor serviceDescriptor)
    {
      // get the serverName in question ...
      String serverName = serviceDescriptor.serverName;
      if (serverName != null)
      {
        return discoverService (type, serverName);
      }
      Iterator serverNames = getActiveServerNames().iterator();
      while (serverNames.hasNext())
      {
        serverName = (String) serverNames.next();
        ServerBusService result = discoverService (type, serverName);
        if (result != null)
        {
          return result;
        }
      }
      return null;
    }

    synchronized void collectServices (Class type, String serverName, Collection resultCollection)
    {
      // get all services from the participant identified by serverName ...
      Collection col = getServiceCollection(serverName);
      if (col != null)
      {
        Iterator i = col.iterator();
        while (i.hasNext())
        {
          ServerBusService service = (ServerBusService) i.next();
          if (type.isAssignableFrom(service.getClass()))
          {
            resultCollection.add (service);
          }
        }
      }
    }

    /**
     * Picks servers the same way as discoverService but gathers every match. The result is an
     * empty array, not null, when nothing matches.
     */
    synchronized ServerBusService[] discoverServices(Class type, JGServiceDescriptor serviceDescriptor)
    {
      Collection resultCollection = new ArrayList();
      // get the serverName in question ...
      String serverName = serviceDescriptor.serverName;
      if (serverName == null)
      {
        Iterator serverNamesIterator = getActiveServerNames().iterator();
        while (serverNamesIterator.hasNext())
        {
          serverName = (String) serverNamesIterator.next();
          collectServices (type, serverName, resultCollection);
        }
      }
      else
      {
        collectServices (type, serverName, resultCollection);
      }

      ServerBusService[] result = new ServerBusService[resultCollection.size()];
      resultCollection.toArray(result);
      return result;
    }

    /**
     * Deletes the whole table entry of each active server whose set holds the stub, not just that
     * one service.
     */
    synchronized void discardDiscoveredService (Object service)
    {
      Set serverNames = getActiveServerNames();
      Iterator i = serverNames.iterator();
      while (i.hasNext())
      {
        String serverName = (String) i.next();
        if (containsService (serverName, service))
        {
          synchronized (addr2memberinfo) {
            addr2memberinfo.remove (getAddressForServer(serverName));
          }
        }
      }
    }

    /**
     * Rebuilds activeAddresses from the members of the channel's current view, bringing it back in
     * line with the view whatever earlier joins and departures did to it.
     */
    protected synchronized void syncActiveAddresses()
    {
      Iterator i = null;
      synchronized (addr2memberinfo)
      {
        i = addr2memberinfo.getChannel().getView().getMembers().iterator();
        // replace the active addresses with the members of the current view ...
        synchronized (activeAddresses)
        {
          activeAddresses.clear();
          while (i.hasNext())
          {
            Address addr = (Address)i.next();
            activeAddresses.add(addr);
          }
        }
      }
    }

    /**
     * Marks the address active. When the table has info for it and its server has a participant,
     * an add fires for each service that participant holds, since discovery skipped the server
     * while it was inactive.
     */
    protected synchronized void addressJoined (Address address)
    {
      synchronized (activeAddresses)
      {
        activeAddresses.add (address);
      }
      JGMemberInfo memberInfo = getMemberInfo(address);
      if (memberInfo != null)
      {
        String newServerName = memberInfo.serverName;
        if (newServerName != null)
        {
          Collection services = getServiceCollection(newServerName);
          if (services != null)
          {
            // iterate over services and fire events ...
            Iterator i = services.iterator();
            JGServiceDescriptor serviceDescriptor = new JGServiceDescriptor();
            serviceDescriptor.serverName  = memberInfo.serverName;
            serviceDescriptor.clusterName = myInfo.clusterName;
            serviceDescriptor.nodeName    = memberInfo.nodeName;
            while (i.hasNext())
            {
              ServerBusService service = (ServerBusService) i.next();
              handleServiceAdded (serviceDescriptor, service);
            }
          }
        }
      }
    }

    /**
     * Removes the address from the active set and fires a removal for each service of its server,
     * found through the table entry. The participant keeps its services, so a later addressJoined
     * reports them again.
     */
    protected synchronized void addressLeft (Address address)
    {
      synchronized (activeAddresses)
      {
        activeAddresses.remove (address);
      }
      JGMemberInfo oldMemberInfo = getMemberInfo(address);
      String oldServerName = null;
      if (oldMemberInfo != null)
      {
        oldServerName = oldMemberInfo.serverName;
      }
      if (oldServerName != null)
      {
        JGMemberInfo memberInfo = getMemberInfo(address);
        Collection services = getServiceCollection(oldServerName);
        if (services != null)
        {
          // iterate over services and fire events ...
          JGServiceDescriptor serviceDescriptor = new JGServiceDescriptor();
          serviceDescriptor.serverName  = memberInfo.serverName;
          serviceDescriptor.clusterName = myInfo.clusterName;
          serviceDescriptor.nodeName    = memberInfo.nodeName;
          Iterator i = services.iterator();
          while (i.hasNext())
          {
            ServerBusService service = (ServerBusService) i.next();
            handleServiceRemoved (serviceDescriptor, service);
          }
        }
      }
    }

    /**
     * Debug dump of all table entries followed by the active addresses.
     */
    public synchronized void printMemberInfo()
    {
      if (log.isDebugEnabled())
      {
        StringBuffer sb = new StringBuffer();
        Iterator i = null;
        synchronized (addr2memberinfo)
        {
          sb.append(getGroupName()+" MemberInfo Dump:");
          i = addr2memberinfo.values().iterator();
          while (i.hasNext())
          {
            JGMemberInfo mi = (JGMemberInfo) i.next();
            sb.append("\n\t");
            sb.append(mi.toString());
          }
        }
        log.debug(sb.toString());

        sb.setLength(0);
        sb.append("Active server names: ");
        synchronized (activeAddresses) {
          i = activeAddresses.iterator();
          while (i.hasNext())
          {
            sb.append(" ");
            sb.append(i.next().toString());
          }
        }
        log.debug(sb.toString());
      }
    }
  }

  public void discardDiscoveredService(Class type, Object discoveredService)
  {
    // remove from serviceManager ...
    serviceManager.discardDiscoveredService(discoveredService);
  }

  /**
   * Created in the constructor, so it exists before init builds the table it reads.
   */
  protected ServiceManager serviceManager;
  /**
   * Addresses from a view whose member info had not reached the table yet. It is drained by
   * checkPendingNewAddresses on the next table callback.
   */
  protected Vector pendingNewAddresses = new Vector();
  /**
   * Table from address to member info, replicated to all members. It is null until init runs, and
   * it also serves as the lock for the reads and writes made here.
   */
  protected ReplicatedHashtable addr2memberinfo;

  /**
   * This member's own info. init sets its address; publish and revoke change its stubs before it
   * is put into the table again.
   */
  protected JGMemberInfo  myInfo;
  /**
   * The remoting proxy state which is used for all remote activity.
   */
  PortableRemoteObjectState globalState;

  /**
   * Creates no channel, so init must be called before anything that reads the table.
   */
  AbstractJGGroup(JGMemberInfo mi, PortableRemoteObjectState globalState)
  throws Exception
  {
    this.globalState = globalState;
    myInfo = mi;
    serviceManager = new ServiceManager();
  }

  /**
   * Order matters here. The channel is connected before the table is built on it, and the local
   * address is stored in myInfo before removeDups compares against it. The handler is registered
   * before this member's own entry is put. A failure to build the channel is logged together with
   * the config string and rethrown.
   */
  protected void init()
  throws Exception
  {
    JChannel channel = null;
    String loadedChannelProperties = loadChannelProperties();
    String channelProperties = (loadedChannelProperties != null) ? loadedChannelProperties : fallbackChannelProperties;

    try {
      channel = new JChannel (channelProperties);
    } catch (Exception ex) {
      log.error("Unable to initialize jgroups using config '" + channelProperties + "'", ex);
      throw ex;
    }
    channel.connect (getGroupName());
    addr2memberinfo = new ReplicatedHashtable(channel, 10000);

    // get notified about hashtable updates ...
    // need to know when members join or leave ...
    synchronized (addr2memberinfo)
    {
      myInfo.address = addr2memberinfo.getChannel().getLocalAddress();
      NotificationHandler handler = new NotificationHandler();
      addr2memberinfo.addNotifier (handler);
    }

    // Runs before this member's own put, so a leftover entry under this server name at another
    // address is cleared first.
    removeDups();

    synchronized (addr2memberinfo) {
      Object key = addr2memberinfo.getChannel().getLocalAddress();
      addr2memberinfo.put (key, myInfo);
    }

    // Seeds the active set from the current view, so discovery works before the next view change
    // arrives.
    serviceManager.syncActiveAddresses();
    serviceManager.printMemberInfo();
  }

  /**
   * Reads jgroups.conf from the config directory and joins its lines into one property string.
   * Each line is trimmed, and a line that starts with a space is joined with a semicolon. Example:
   * lines "UDP(a=1", " b=2):" and "PING(c=3)" give "UDP(a=1;b=2):PING(c=3)". A missing file or a
   * read error gives null, and init then uses the fallback. An empty file gives an empty string,
   * which init does not replace.
   */
  private String loadChannelProperties()
  {
    // try to load native jgroups config ...
    File configFile = new File (Util.getConfigDir(), "jgroups.conf");
    if (configFile.exists())
    {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(configFile);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer((int)configFile.length());
        
        String line;
        while ((line=br.readLine()) != null)
        {
          if (line.startsWith(" "))
          {
            sb.append(';');
          }
          sb.append(line.trim());
        }
        if (log.isDebugEnabled()) log.debug("Loaded "+configFile.getPath()+": " + sb.toString());
        return sb.toString();
      } catch (java.io.IOException ex) {
        log.error("Problem loading "+configFile.getPath(), ex);
        return null;
      } finally {
        if (fis != null)
        {
          // A failed close is ignored; the result has already been chosen.
          try { fis.close(); } catch (java.io.IOException ex) { }
        }
      }
    }
    return null;
  }

  // removes entries of other addresses that carry this server's name
  protected void removeDups()
  {
    if (log.isDebugEnabled()) log.debug("Checking for dups...");
    synchronized (addr2memberinfo) {
      Iterator i = addr2memberinfo.values().iterator();
      while (i.hasNext()) {
        JGMemberInfo mi = (JGMemberInfo) i.next();
        // Entries that have this server's name at this member's own address are kept.
        if (myInfo.serverName.equals(mi.serverName) && !myInfo.address.equals(mi.address))
        {
          if (log.isDebugEnabled()) log.debug("  Removing dup: "+mi.toString());
          addr2memberinfo.remove(mi.address);
        }
      }
    }
  }

  protected JGServiceDescriptor[] _discoverServiceDescriptors (Class serviceType)
  {
    return serviceManager.getServiceDescriptors(serviceType);
  }

  protected ServerBusService _discoverService (Class type, JGServiceDescriptor serviceDescriptor)
         throws java.io.IOException
  {
    ServerBusService result = serviceManager.discoverService(type, serviceDescriptor);
    if (log.isDebugEnabled()) log.debug("_discoverService(), type="+type.getName()+", serviceDescriptor="+serviceDescriptor+" --> result="+result);
    return result;
  }

  protected ServerBusService[] _discoverServices (Class type, JGServiceDescriptor serviceDescriptor)
          throws java.io.IOException
  {
    return serviceManager.discoverServices(type, serviceDescriptor);
  }

  /**
   * Exports the service and records its stub in myInfo with globalState pushed. It then
   * republishes this member's entry so the others see the new stub and updateServices runs
   * locally.
   */
  protected void _publishService (ServerBusService service, JGServiceDescriptor serviceDescriptor)
          throws java.io.IOException
  {
      try
      {
        PortableRemoteObjectExt.pushState(globalState);
        PortableRemoteObject.exportObject(service);
        myInfo.publishServiceStub(PortableRemoteObject.toStub(service));
      }
      finally
      {
        PortableRemoteObjectExt.popState();
      }

    announceMyServices();
  }

  /**
   * The array has one slot per active server name, filled from the participant map. A slot is null
   * when no participant exists for that name.
   */
  protected JGMemberInfo[] _getMembers()
  {
    JGMemberInfo[] result = null;
    Set activeServerNames = serviceManager.getActiveServerNames();
    Iterator i = activeServerNames.iterator();
    result = new JGMemberInfo[activeServerNames.size()];
    int n = 0;
    while (i.hasNext())
    {
      String serverName = (String) i.next();
      JGMemberInfo mi = serviceManager.getMemberInfo(serverName);
      result[n] = mi;
      n+=1;
    }
    return result;
  }

  /**
   * The stub is taken before unexporting, because toStub needs the object still exported. The
   * entry is then republished so the others learn of the revoked stub.
   */
  public void revokeService (ServerBusService  service)
          throws java.io.IOException
  {
    if (log.isDebugEnabled()) log.debug("revokeService: type="+service.getClass().getName()+", "+service);
    try
    {
      PortableRemoteObjectExt.pushState(globalState);
      myInfo.revokeServiceStub(PortableRemoteObject.toStub(service));
      PortableRemoteObject.unexportObject(service);
    }
    finally
    {
      PortableRemoteObjectExt.popState();
    }

    announceMyServices();
  }

  /**
   * Lets the others know of this member's services, and this member too: while it is alone in the
   * group, the table applies a put without notifying.
   */
  protected void announceMyServices()
  {
    synchronized (addr2memberinfo)
    {
      addr2memberinfo.put (myInfo.address, myInfo);
    }
    serviceManager.updateServices (myInfo.address, myInfo);
  }
}
