/*
 * Connects the local EJB container to a cluster group on the server bus and keeps, for each
 * component, the home stubs published by peer servers. The lifecycle and registration methods skip
 * all cluster work unless the system container reported itself clustered at construction. The
 * expected order is construct, init, register components, start, then stop. MemberManager maps
 * peer server names to their container services, and on each change it has ClusterStubManager
 * fetch or drop that peer's stubs, recomputes clusterHash and rebinds every clustered home stub in
 * the naming service.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.cluster.ClusterEjbContainerService;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ClusterServiceListener;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.serverbus.ServerBusService;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.util.Util;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class ClusterManager 
{
    private ServerBus serverBus;

    private ClusterGroup clusterGroup;
    private String serverName;
    private String systemName;
    private DefaultClusterEjbContainerService ejbClusterService;
    /**
     * Read once in the constructor; while false, ejbClusterService and clusterGroup stay null.
     */
    private boolean active = false;
    private MemberManager memberManager;
    private ClusterStubManager clusterStubManager;
    private DefaultMOP mop;

    /**
     * XOR of the hashCode of every known server name, this one included, recomputed on each
     * membership change; it is 0 until first computed.
     */
    int clusterHash;

    private static Category log = 
        Category.getInstance(ClusterManager.class.getName());

    ClusterManager(ServerBus bus, DefaultMOP mop)
    {
        this.serverBus = bus;
        this.mop = mop;
        serverName = serverName = Util.getServerName();
        SystemContainer systemContainer = mop.ejbContainer.getSystemContainer();
        systemName = systemContainer.getContainerName();
        active = systemContainer.isClustered();
        memberManager = new MemberManager();
        clusterStubManager = new ClusterStubManager();
    }

    /**
     * Uses ejbClusterService, which init creates, so when clustered, components must be registered
     * after init; this also lets ClusterStubManager collect peers' stubs under the component's
     * home JNDI name.
     */
    void registerClusteredEjbComponent(MOPEjbComponent cmp)
    {
        if (active) {
            if (log.isDebugEnabled())
                log.debug("Registering " + cmp.getName());              
            ejbClusterService.registerClusteredEjbComponent(cmp);
            clusterStubManager.registerEjbComponent(cmp);
        }
    }

    /**
     * Returns this server's home object first and one stub per peer after it, or an empty array
     * for a component never registered, which covers every component when clustering is inactive.
     */
    Remote[] fetchStubs(MOPEjbComponent cmp)
    {
        return clusterStubManager.fetchStubs(cmp);
    }

    boolean isActive()
    {
        return active;
    }

    public void init()
        throws RemoteException
    {
        if (active) {
            ejbClusterService = new DefaultClusterEjbContainerService();
        }
    }

    /**
     * Completes the container service before publishing it; init must have run first.
     */
    public void start()
        throws Exception
    {
        if (active) {
            ejbClusterService.finishInitialization();
            publishService();
        }
    }

    /**
     * Listener removal and revocation are skipped when the group was never joined, but the
     * container service is destroyed either way.
     */
    public void stop()
        throws Exception
    {
        if (active) {
            if (clusterGroup != null) {
                clusterGroup.removeClusterServiceListener(memberManager,
                                                          ClusterEjbContainerService.class);
                clusterGroup.removeClusterGroupListener(memberManager);
            }

            revokeService();
            ejbClusterService.destroy();
        }
    }

    public void destroy()
    {
        // nothing to do
    }

    /**
     * Joins the group named by systemName and publishes the service tagged with this server's and
     * cluster's names. It then runs one discovery pass over peers already present, and only after
     * that registers memberManager for later events.
     */
    void publishService()
        throws Exception
    {
        if (log.isDebugEnabled())
            log.debug("Publishing service; systemName=" + systemName);
        clusterGroup = serverBus.joinClusterGroup(systemName, new MyClusterGroupListener());
        ClusterServiceDescriptor desc = clusterGroup.createServiceDescriptor();
        desc.setServerName(serverName);
        desc.setClusterName(systemName);
        clusterGroup.publishService(ejbClusterService, desc);
        memberManager.updateMembers();
        clusterGroup.addClusterServiceListener(memberManager,
                                               ClusterEjbContainerService.class);
        clusterGroup.addClusterGroupListener(memberManager);
    }

    void revokeService()
        throws IOException
    {
        if (clusterGroup != null) {
            clusterGroup.revokeService(ejbClusterService);
        }
    }
    
    /**
     * Passed at join time; it only logs, while memberMap is kept by MemberManager through its own
     * registration.
     */
    class MyClusterGroupListener implements ClusterGroupListener
    {    
        public void membersJoined(ClusterMemberInfo members[])
        {
            if (log.isDebugEnabled()) {
                for (int i=0; i<members.length; i++) {
                    log.debug("EJB ClusterManager.memberJoined (systemName=" 
                              + systemName + "):" + members[i].getServerName());
                }
            }   
        }

        public void membersLeft(ClusterMemberInfo members[])
        {
            if (log.isDebugEnabled())
                log.debug("EJB ClusterManager.memberLeft (systemName=" 
                          + systemName + "):"); 
        }
    }

    /**
     * Discovery, service additions and removals, and departing members each update memberMap and
     * the stub lists, then trigger membersChanged. Events carrying this server's own name are
     * ignored, so the map holds peers only.
     */
    class MemberManager implements ClusterServiceListener,
                                   ClusterGroupListener
    {
        /**
         * Maps each peer server name to its published service; as a Hashtable it rejects null keys
         * and values.
         */
        Map memberMap = Collections.synchronizedMap(new Hashtable());

        void updateMembers()
        {
            // The server name is cleared before the descriptor serves as the discoverServices
            // filter.
            ClusterServiceDescriptor desc = clusterGroup.createServiceDescriptor();
            desc.setServerName(null);

            try {
                ServerBusService[] services = 
                    clusterGroup.discoverServices(ClusterEjbContainerService.class, desc);

                if (services != null) {
                    // Our own service is known by its stub, not asked: called from a request on
                    // the root POA (single-threaded), a call on the stub would wait on that POA.
                    Remote own = PortableRemoteObject.toStub(ejbClusterService);
                    for (int i=0; i<services.length; i++) {
                        ServerBusService service = services[i];
                        if (service != null) {
                            try {
                                // A service naming this server is skipped, whether it is
                                // recognised by its stub or by its reported name. Each peer goes
                                // into memberMap before its stubs are fetched, because
                                // addStubsFromServer looks the service up there.
                                String serverName = service.equals(own) ? Util.getServerName() : service.getServerName();
                                if (!serverName.equals(Util.getServerName())) {
                                    memberMap.put(serverName, service);
                                    clusterStubManager.addStubsFromServer(serverName);
                                }
                            } catch (NoSuchObjectException ex) {
                                // the remote service no longer exists; skip it
                            }

                        } else {
                            if (log.isDebugEnabled()) 
                                log.debug("updateMembers: found null service");
                        }
                    }
                    // Runs once after the whole pass rather than per peer, and not at all when
                    // discovery returns null.
                    membersChanged();
                }
            } catch (IOException ex) {
                log.error("EJB ClusterManager failed to discover cluster service objects",ex);
            }
        }
        public void serviceAdded(ServerBusService service, ClusterServiceDescriptor desc)
        {
            if (log.isDebugEnabled()) {
                log.debug("EjbCluster.serviceAdded, " +
                          "type=" + service.getClass().getName() + ", " +
                          desc.getClusterName() + ", " +
                          desc.getNodeName() + ", " +
                          desc.getServerName()); 

            }
            // Announcements of this server's own service are ignored; the map entry must precede
            // addStubsFromServer, which reads it back.
            if (!Util.getServerName().equals(desc.getServerName())) {
                memberMap.put(desc.getServerName(), service);
                clusterStubManager.addStubsFromServer(desc.getServerName());
                membersChanged();
            }
        }

        public void serviceRemoved(ServerBusService service, ClusterServiceDescriptor desc)
        {
             if (log.isDebugEnabled()) {
                log.debug("EjbCluster.serviceRemoved, service=" + 
                          service.getClass().getName() + ", " +
                          desc.getClusterName() + ", " +
                          desc.getNodeName() + ", " +
                          desc.getServerName()); 

            }
            // Removing an unknown server leaves the map unchanged, but its stubs are still dropped
            // everywhere and membersChanged still runs.
            if (!Util.getServerName().equals(desc.getServerName())) {
                memberMap.remove(desc.getServerName());
                clusterStubManager.removeStubsFromServer(desc.getServerName());
                membersChanged();
            }            
        }    
        
        void membersChanged()
        {
            if (log.isDebugEnabled()) {
                ServerBusService[] arr = null;
                StringBuffer sb = new StringBuffer("membersChanged; current set = ");

                // Iterating a view of a synchronized map needs the map's lock, so the values are
                // copied under it and the remote getServerName calls run outside it.
                synchronized (memberMap) {
                    arr = new ServerBusService[memberMap.size()];
                    memberMap.values().toArray(arr);
                }

                // An exception from a peer only cuts the debug text short; the hash and naming
                // updates below still run.
                try {
                    for (int i=0; i<arr.length; i++) {
                        ServerBusService service = arr[i];
                        sb.append("{");
                        sb.append("type=");
                        sb.append(service.getClass().getName());
                        sb.append(", server=");
                        sb.append(service.getServerName());
                        sb.append("}");
                    }
                } catch (Exception ex) {
                    // in case you got a NoSuchObjectException
                }
                log.debug(sb.toString());
            }
            updateClusterHash();
            updateEjbHomesInNamingService();
        }

        /**
         * Example: with peer "a" and this server named "b", the hash is 97 ^ 98 = 3. XOR does not
         * depend on order, so the sort only fixes the order of the debug listing.
         */
        void updateClusterHash()
        {
            Set serverNamesSet = memberMap.keySet();
            // There is one slot beyond the peers for this server's name; toArray fills the first
            // slots and the last one is set below.
            int numServers = serverNamesSet.size()+1;
            int newClusterHash = 0;
            String[] serverNames = new String[numServers];
            serverNamesSet.toArray(serverNames);
            serverNames[(numServers-1)] = serverName;
            Arrays.sort(serverNames);

            for (int i= 0; i<numServers; i++) {
                newClusterHash ^= serverNames[i].hashCode();
            }

            clusterHash = newClusterHash;

            if (log.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer("update clusterHash=");
                sb.append(clusterHash);
                sb.append("; servers={ ");
                for (int i=0; i<numServers; i++) {
                    sb.append(serverNames[i]); 
                    if (i<(numServers-1))
                        sb.append(", ");
                }                
                log.debug(sb.toString());
            }
        }

        void updateEjbHomesInNamingService()
        {
            clusterStubManager.updateEjbHomesInNamingService();        
        }

        /**
         * Returns null for a server name not in the map.
         */
        ClusterEjbContainerService getClusterEjbContainerService(String serverName)
        {
            return (ClusterEjbContainerService)memberMap.get(serverName);
        }

        public void membersJoined(ClusterMemberInfo[] infos)
        {

        }

        /**
         * Each departing peer triggers its own membersChanged, so n peers leaving together cause n
         * hash updates and n rebind passes.
         */
        public void membersLeft(ClusterMemberInfo[] infos)
        {
            if (infos != null) {
                for (int i=0; i<infos.length; i++) {
                    String serverName = infos[i].getServerName();
                    if (!Util.getServerName().equals(serverName)) {
                        memberMap.remove(serverName);
                        clusterStubManager.removeStubsFromServer(serverName);
                        membersChanged();
                    }
                }
            }
        }
    }

    /**
     * Holds one ClusterStubInfo per registered component, keyed by home JNDI name. Its
     * synchronized add and remove methods use the same monitor as ClusterStubInfo.getHomeStubs, so
     * cached arrays are reset and rebuilt under one lock.
     */
    class ClusterStubManager {
        Map jndiname2clusterStubInfo = new HashMap();

        /**
         * Works on a copy so the naming-service calls run outside the map lock. Each component
         * gets a fresh home ID and home stub, a new clustered stub built from them, and a rebind
         * under its home JNDI name; a failure is logged and the loop moves on.
         */
        void updateEjbHomesInNamingService()
        {
            ClusterStubInfo[] arr = null;
            synchronized (jndiname2clusterStubInfo) {
                arr = new ClusterStubInfo[jndiname2clusterStubInfo.size()];
                jndiname2clusterStubInfo.values().toArray(arr);
            }

            for (int i=0; i<arr.length; i++) {
                MOPEjbComponent cmp = arr[i].myEjbComponent;

                if (log.isDebugEnabled()) {
                    log.debug("Updating Cluster Home Stub in NamingService; "
                              +"EjbComponent=" + cmp.getName());       
                }
                
                try {
                    EjbID homeID = mop.createHomeID(cmp);
                    cmp.setEjbHomeObject((EJBHome)mop.createStub(homeID,cmp.getHomeInterfaceClass()));
                    cmp.setClusteredHomeStub(mop.createHomeClusterStub(cmp));
                    mop.getNamingService().cossRebind(cmp.getHomeJndiName(),
                                                      cmp.getClusteredHomeStub());
                } catch (Exception ex) {
                    log.warn("Failed to update EJB Home Cluster Stub for (ejb-component-name="
                             + cmp.getName(), ex);
                }
            }
        }

        /**
         * A second component with the same home JNDI name replaces the first and loses the peer
         * stubs collected for it.
         */
        void registerEjbComponent(MOPEjbComponent cmp)
        {
            ClusterStubInfo csi = new ClusterStubInfo(cmp);
            jndiname2clusterStubInfo.put(cmp.getHomeJndiName(), csi);                  
        }

        /**
         * Drops this server's stub from every component; a component with no stub from it is left
         * as it was.
         */
        synchronized void removeStubsFromServer(String serverName)
        {
            if (log.isDebugEnabled()) {
                log.debug("ClusterStubManager.removeStubsFromServer: "+serverName);
            }
            
            ClusterStubInfo[] arr = new ClusterStubInfo[jndiname2clusterStubInfo.size()];
            jndiname2clusterStubInfo.values().toArray(arr);
            for (int i=0; i<arr.length; i++) {
                arr[i].removeStubFromServer(serverName);
            }        
        }

        /**
         * Asks the peer's service, which must already be in memberMap, for its home descriptors
         * and records each stub under its JNDI name. A RemoteException or a null array leaves the
         * stubs unchanged, and JNDI names not registered here are logged and skipped.
         */
        synchronized void addStubsFromServer(String serverName)
        {
            if (log.isDebugEnabled()) {
                log.debug("ClusterStubManager.addStubsFromServer: " + serverName);
            }
            try {
                ClusterEjbContainerService clus = 
                    memberManager.getClusterEjbContainerService(serverName);
                ClusterEjbContainerService.ClusteredHomeObjectDescriptor[] descs =
                    clus.getClusteredHomeObjectDescriptors();

                if (descs == null) {
                    log.error("descs == null; serverName="+serverName);
                    return;
                }

                for (int i=0; i<descs.length; i++) {
                    descs[i].homeStub = descs[i].homeStub;
                }

                for (int i=0; i<descs.length; i++) {             
                    ClusterStubInfo csi = 
                        (ClusterStubInfo)jndiname2clusterStubInfo.get(descs[i].jndiName);

                    if (csi == null) {
                        log.warn("Peer server "+serverName+" publishes " 
                                 + " component \"" + descs[i].jndiName 
                                 + "\", which is " 
                                 + " unknown here. ");
                    } else {
                        csi.addStubFromServer(descs[i].homeStub, serverName);
                    }                
                }   

            } catch (RemoteException ex2) {
                log.warn("Failed to get clustered EJB Home objects from server=" + serverName);
            }            
        }

        /**
         * Returns an empty array rather than null for an unregistered component.
         */
        Remote[] fetchStubs(MOPEjbComponent cmp)
        {
            Remote[] stubs = null;

            ClusterStubInfo csi=
                (ClusterStubInfo)jndiname2clusterStubInfo.get(cmp.getHomeJndiName());
            if (csi != null) {
                stubs = csi.getHomeStubs();
            } else {
                stubs = new Remote[0];
            }
            return stubs;
        }
    }

    /**
     * Keeps one component's peer home stubs by server name, plus a lazily built array that joins
     * them with the local home object.
     */
    class ClusterStubInfo
    {
        MOPEjbComponent myEjbComponent;
        Map serverToStubMap;
        /**
         * Null means getHomeStubs must rebuild the array.
         */
        Remote[] stubs; // currently, only home stubs here

        ClusterStubInfo(MOPEjbComponent cmp)
        {
            myEjbComponent = cmp;
            serverToStubMap = new HashMap();
        }

        void addStubFromServer(Remote stub,String serverName)
        {
            if (log.isDebugEnabled()) {
                log.debug("ClusterStubInfo.addStubFromServer(): componentName="
                          + myEjbComponent.getName()
                          + ", serverName="
                          + serverName
                          + ", stub="
                          + stub);
            }

            serverToStubMap.put(serverName, stub);
            // The cached array was built from the old map contents, so it is dropped and the next
            // read rebuilds it.
            stubs = null; // force an update!
        }

        void removeStubFromServer(String serverName)
        {
            if (log.isDebugEnabled()) {
                log.debug("ClusterStubInfo.removeStubFromServer(): componentName="
                          + myEjbComponent.getName()
                          + ", serverName="
                          + serverName);
            }
            serverToStubMap.remove(serverName);
            stubs = null; // force an update!
        }

        /**
         * Slot 0 is the local home object and slots 1 to n hold the peers' stubs in map order, so
         * two peers give a length-3 array. When the cache is kept, slot 0 is still refreshed,
         * because updateEjbHomesInNamingService replaces the home object without clearing the
         * cache. The cached array itself is returned.
         */
        Remote[] getHomeStubs()
        {
            // Uses the same monitor as ClusterStubManager's synchronized methods, which edit
            // serverToStubMap and reset stubs.
            synchronized (clusterStubManager) {
                if (stubs == null) {
                    stubs = new Remote[serverToStubMap.size()+1];
                    stubs[0] = myEjbComponent.getEjbHomeObject();
                    
                    Object[] arr = serverToStubMap.values().toArray();
                    for (int i=0; i<serverToStubMap.size(); i++) 
                        stubs[i+1] = (Remote)arr[i];
                } else {
                    // only update 1 entry ...
                    stubs[0] = myEjbComponent.getEjbHomeObject();
                }

                return stubs;
            }
        }
    } 
}
