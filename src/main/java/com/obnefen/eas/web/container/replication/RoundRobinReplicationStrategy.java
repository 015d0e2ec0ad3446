/*
 * Keeps copies of HTTP sessions on other servers that offer a ReplicaSpace cluster service, and
 * brings a session back when a request reaches a server that is not its primary. Servers found
 * through setClusterGroup and serviceAdded are split into two ServerNameGroups: those on another
 * node and those on this node. Backups are picked round-robin from the other-node group only, and
 * the same-node group serves only as a fallback candidate. replicate serializes the session and
 * puts it into each backup's ReplicaSpace. writeClusterCookie records the primary and backup names
 * in a cookie, and fetchSessionFromBackupServer reads the copy back from them. setClusterGroup
 * must run before any method that uses clusterGroup, and shutdown sets that field to null again.
 */
package com.obnefen.eas.web.container.replication;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterMemberInfo;
import com.obnefen.eas.api.serverbus.ClusterServiceDescriptor;
import com.obnefen.eas.api.serverbus.ClusterServiceListener;
import com.obnefen.eas.api.serverbus.ServerBusService;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.web.container.AbstractHttpSession;
import com.obnefen.eas.web.container.ClusterHttpSession;
import com.obnefen.eas.web.container.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.rmi.PortableRemoteObject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Also listens for ReplicaSpace services joining the cluster, so the server groups grow while the
 * container runs.
 */
public class RoundRobinReplicationStrategy implements ReplicationStrategy, ClusterServiceListener
{
    private static final Category log = Category.getInstance(RoundRobinReplicationStrategy.class);

    /**
     * Receives sessions fetched from a backup so they can be served locally.
     */
    SessionManager sessionManager;

    /**
     * Set by setClusterGroup and nulled by shutdown; every discovery, replicate and fetch path
     * dereferences it.
     */
    ClusterGroup clusterGroup;
    /**
     * Used as the cluster name in getReplicaSpace and getAllReplicaSpaces lookups.
     */
    String sysContainerName;

    /**
     * Cached once in the constructor and written as the first, primary entry of every cluster
     * cookie.
     */
    String thisServerName;

    /**
     * Number of successful puts replicate needs before it stops; nothing in this class changes it
     * from 1.
     */
    int replicationLevel = 1;

    /**
     * Servers on other nodes; the only source of round-robin backup picks.
     */
    ServerNameGroup primaryReplicationServerNames = null;
    /**
     * Servers on this node; read only when listing fallback candidates in
     * calcPossibleReplicationServers.
     */
    ServerNameGroup secondaryReplicationServerNames = null;

    /**
     * Holds a set of server names plus an array snapshot of it, with a rotating cursor; every
     * method is synchronized on the group instance.
     */
    class ServerNameGroup
    {
        /**
         * Cursor into servers that persists across calls, so successive picks rotate; reset to 0
         * whenever the array is rebuilt.
         */
        int nextIndex = 0;

        /**
         * Rebuilt from serverNames on each change, so its order is the HashSet's iteration order,
         * not arrival order.
         */
        String[] servers = new String[0];
        Set serverNames = new HashSet();

        /**
         * Returns the next name whose ReplicaSpace is discoverable, or null when the group is
         * empty or none responds.
         */
        protected synchronized String getNextBackupServerName()
        {
            ClusterServiceDescriptor sd = clusterGroup.createServiceDescriptor();
            // Tries each server at most once per call. With servers [x, y, z] and nextIndex 2, it
            // checks z and then wraps to x, leaving nextIndex at 1 if x answers.
            for (int n = 0; n < servers.length; ++n)
            {
                // The cursor can equal the length after the last slot was used on the previous
                // call, so it wraps here before indexing.
                if (nextIndex >= servers.length)
                {
                    nextIndex = 0;
                }

                String result = servers[nextIndex];
                ++nextIndex;

                sd.setServerName(result);
                if (log.isDebugEnabled())
                {
                    log.debug("serviceDescriptor;clustername=" + sd.getClusterName() + ",servername=" + sd.getServerName());
                }

                try
                {
                    // An IOException counts the same as a missing service, and the loop moves on
                    // to the next name.
                    if (clusterGroup.discoverService(ReplicaSpace.class, sd) != null)
                    {
                        return result;
                    }
                }
                catch (IOException e)
                {
                    log.warn("Failed to discoverService", e);
                }
            }

            // Reached after a full turn with no live service; the cursor has moved on by
            // servers.length slots.
            return null;
        }

        /**
         * Duplicates collapse in the set; the array is rebuilt and the rotation restarts at the
         * first entry.
         */
        protected synchronized void addServerName(String serverName)
        {
            if (log.isDebugEnabled())
            {
                log.debug("ServerNameGroup.addServerName: " + serverName);
            }

            // Never lists this server as its own backup.
            if (getServerName().equals(serverName))
            {
                return;
            }

            serverNames.add(serverName);
            servers = new String[serverNames.size()];
            serverNames.toArray(servers);
            nextIndex = 0;
        }

        /**
         * Same rebuild as addServerName; removing an absent name still resets the cursor.
         */
        protected synchronized void removeServer(String serverName)
        {
            if (log.isDebugEnabled())
            {
                log.debug("ServerNameGroup.removeServerName: " + serverName);
            }
            serverNames.remove(serverName);

            servers = new String[serverNames.size()];
            serverNames.toArray(servers);
            nextIndex = 0;
        }

        protected synchronized String[] getServers()
        {
            return servers;
        }

        /**
         * Appends the group's names to al while keeping al's existing order. A name already in al
         * is not added again, so earlier sources keep their priority.
         */
        protected synchronized void collectServerNamesInto(ArrayList al)
        {
            if (servers == null)
            {
                return;
            }

            for (int n = 0; n < servers.length; ++n)
            {
                if (al.contains(servers[n]) == false)
                {
                    al.add(servers[n]);
                }
            }
        }

        public synchronized String toString()
        {
            StringBuffer sb = new StringBuffer(super.toString());

            sb.append("servers=[");
            if (servers != null)
            {
                for (int n = 0; n < servers.length; ++n)
                {
                    sb.append(servers[n]);

                    if (n < servers.length - 1)
                    {
                        sb.append(", ");
                    }
                }
            }
            sb.append("]");

            return sb.toString();
        }

    }

    /**
     * getServerName is called here before the groups exist; clusterGroup stays null until
     * setClusterGroup.
     */
    public RoundRobinReplicationStrategy(SessionManager sessionManager, String sysContainerName)
    {
        this.sessionManager = sessionManager;
        this.sysContainerName = sysContainerName;

        thisServerName = getServerName();
        primaryReplicationServerNames = new ServerNameGroup();
        secondaryReplicationServerNames = new ServerNameGroup();
    }

    /**
     * Unregisters the listener first, so serviceAdded stops updating the groups before the
     * reference is dropped.
     */
    public void shutdown()
    {
        clusterGroup.removeClusterServiceListener(this, ReplicaSpace.class);
        clusterGroup = null;
    }

    /**
     * Registers as a listener before the initial discovery, so a service that appears while the
     * descriptors are being read still reaches serviceAdded.
     */
    public void setClusterGroup(ClusterGroup clusterGroup)
    {
        this.clusterGroup = clusterGroup;
        clusterGroup.addClusterServiceListener(this, ReplicaSpace.class);

        try
        {
            // A failure here leaves both groups as they were; later serviceAdded calls can still
            // fill them.
            ClusterServiceDescriptor[] serviceDescriptors = clusterGroup.discoverServiceDescriptors(ReplicaSpace.class);
            String myNodeName = getNodeName();
            String serverName = getServerName();
            String nodeName = null;
            String discoveredServerName = null;

            if (log.isDebugEnabled())
            {
                log.debug("setClusterGroup(), discovered " + serviceDescriptors.length + " descriptors");
            }

            for (int n = 0; n < serviceDescriptors.length; ++n)
            {
                discoveredServerName = serviceDescriptors[n].getServerName();
                nodeName = serviceDescriptors[n].getNodeName();

                if (log.isDebugEnabled())
                {
                    log.debug("setClusterGroup(): Did discover nodeName=" + nodeName + ", serverName=" + discoveredServerName);
                }

                // Same split rule as serviceAdded: same node name means a secondary server.
                if (myNodeName.equals(nodeName))
                {
                    secondaryReplicationServerNames.addServerName(discoveredServerName);
                }
                else
                {
                    primaryReplicationServerNames.addServerName(discoveredServerName);
                }
            }
        }
        catch (IOException e)
        {
            log.warn("Failed to discover ReplicaSpace service descriptors", e);
        }
    }

    protected String getServerName()
    {
        return Util.getServerName();
    }

    protected String getNodeName()
    {
        return Util.getNodeName();
    }

    /**
     * Parses the cookies, then checks each backup name they carry. The name is kept while its
     * ReplicaSpace is discoverable or the check throws IOException. Otherwise it is replaced by
     * the next round-robin pick, if there is one.
     */
    public CookieInfo createCookieInfo(Cookie[] cookies)
    {
        DefaultCookieInfo result = new DefaultCookieInfo(cookies);

        String[] backupServerNames = result.getBackupServerNames();

        if (backupServerNames == null || backupServerNames.length == 0)
        {
            return result;
        }

        // One descriptor is reused for every name, with only its server name changed.
        ClusterServiceDescriptor sd = clusterGroup.createServiceDescriptor();
        String[] verifiedBackupServerNames = new String[backupServerNames.length];
        String serverName;

        for (int n = 0; n < backupServerNames.length; ++n)
        {
            serverName = backupServerNames[n];
            sd.setServerName(serverName);
            // The name from the cookie is kept unless its ReplicaSpace is gone and another backup
            // server is at hand.
            verifiedBackupServerNames[n] = serverName;

            try
            {
                // verify serverNames from cookie
                if (clusterGroup.discoverService(ReplicaSpace.class, sd) == null)
                {
                    // Each replacement advances the primary group's round-robin cursor.
                    String[] newServers = calcBackupServerNames();
                    if (newServers != null && newServers.length > 0)
                    {
                        verifiedBackupServerNames[n] = newServers[0];
                    }
                }
            }
            catch (IOException e)
            {
                log.warn("Failed to verify backup server " + serverName, e);
            }
        }

        result.setBackupServerNames(verifiedBackupServerNames);

        return result;
    }

    /**
     * Yields at most one name, or an empty array when no other-node server responds; never null.
     */
    protected String[] calcBackupServerNames()
    {
        String next = primaryReplicationServerNames.getNextBackupServerName();
        if (next == null)
        {
            return new String[0];
        }
        return new String[] {next};
    }

    /**
     * Builds candidates in priority order: first the cookie's backups, then other-node servers,
     * then same-node servers. It drops the primary's name and keeps only servers whose
     * ReplicaSpace is discoverable now.
     */
    protected String[] calcPossibleReplicationServers(CookieInfo cookieInfo)
    {
        ArrayList servers = new ArrayList();

        // Cookie names are added without a duplicate check; later groups skip names already
        // listed.
        String[] cookieServers = cookieInfo.getBackupServerNames();
        if (cookieServers != null)
        {
            for (int n = 0; n < cookieServers.length; ++n)
            {
                servers.add(cookieServers[n]);
            }
        }

        primaryReplicationServerNames.collectServerNamesInto(servers);
        secondaryReplicationServerNames.collectServerNamesInto(servers);

        // ArrayList.remove(Object) drops only the first matching entry.
        servers.remove(cookieInfo.getPrimaryServerName());

        int numServers = servers.size();
        ArrayList runningServers = new ArrayList();

        // Lookup failures leave the server out, with nothing logged.
        ClusterServiceDescriptor sd = clusterGroup.createServiceDescriptor();
        for (int n = 0; n < numServers; ++n)
        {
            String serverName = (String) servers.get(n);
            sd.setServerName(serverName);

            try
            {
                if (clusterGroup.discoverService(ReplicaSpace.class, sd) != null)
                {
                    runningServers.add(serverName);
                }
            }
            catch (IOException e) {}
        }

        String[] result = new String[runningServers.size()];

        runningServers.toArray(result);

        return result;
    }

    /**
     * Puts the session onto its backups until replicationLevel puts succeed. When the cookie's
     * backups fall short, it tries freshly computed candidates and records any that works as the
     * cookie's single backup.
     */
    public void replicate(ClusterHttpSession session, HttpServletRequest req, HttpServletResponse resp)
    {
        if (log.isDebugEnabled() && session != null)
        {
            StringBuffer sb = new StringBuffer();

            sb.append("replicate(), session=");
            sb.append(session);

            sb.append(", backupServers=");
            String[] backupServerNames = session.getCookieInfo().getBackupServerNames();
            // null until the backup servers are configured below
            for (int n = 0; backupServerNames != null && n < backupServerNames.length; ++n)
            {
                sb.append(backupServerNames[n]);
                sb.append(", ");
            }

            log.debug(sb.toString());
        }

        // The debug block above already skips a null session; this return is what ends the call.
        if (session == null)
        {
            return;
        }

        CookieInfo cookieInfo = session.getCookieInfo();

        // Done once per CookieInfo: it makes this server the primary and chooses the backups, and
        // the flag then skips this step.
        if (cookieInfo.isBackupServersConfigured() == false)
        {
            configureBackupServers(cookieInfo, req);
        }

        String[] backupServerNames = cookieInfo.getBackupServerNames();

        int numReplications = 0;
        String serverName;

        // First pass: the backups already recorded in the cookie.
        for (int n = 0; n < backupServerNames.length; ++n)
        {
            serverName = backupServerNames[n];

            boolean didReplicate = replicate(serverName, session);

            if (didReplicate)
            {
                ++numReplications;
            }

            // With replicationLevel 1, the first success returns, so the cookie keeps the backup
            // names it had.
            if (numReplications == replicationLevel)
            {
                return;
            }
        }

        // we did not replicate on all configured backup servers, so try other running servers
        // and update the cookie-info with their names

        backupServerNames = calcPossibleReplicationServers(session.getCookieInfo());

        // While replicationLevel is 1, numReplications is still 0 here, so the scan starts at the
        // first candidate. Candidates can include a name from the cookie that just failed.
        for (int n = numReplications; n < backupServerNames.length; ++n)
        {
            serverName = backupServerNames[n];
            boolean didReplicate = replicate(serverName, session);
            if (didReplicate)
            {
                // set this as the backup server
                cookieInfo.setBackupServerNames(new String[] { serverName });
                ++numReplications;
            }
            if (numReplications == replicationLevel)
            {
                break;
            }
        }

        // Only a warning; the request goes on without a full replica.
        if (numReplications < replicationLevel)
        {
            log.warn("Unable to replicate HttpSession - " + ((AbstractHttpSession) session).getId() +
                "on all backup servers, did replicate on " + numReplications + " out of " + replicationLevel);
        }
    }

    /**
     * Returns true only when the put completed. A missing service, a dropped connection or any
     * other exception gives false, and nothing is thrown to the caller.
     */
    protected boolean replicate(String serverName, ClusterHttpSession session)
    {
        boolean wasReplicated = false;
        try
        {
            ReplicaSpace replicaSpace = getReplicaSpace(serverName);
            if (replicaSpace != null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("replicate() backupserver=" + serverName + ", session=" + session);
                }

                try
                {
                    // The session id is the key. maxInactiveInterval is in seconds and is scaled
                    // to milliseconds in long arithmetic, so 1800 becomes 1800000 without int
                    // overflow.
                    replicaSpace.put(((AbstractHttpSession) session).getId(), toByteArray(session), ((AbstractHttpSession) session).getMaxInactiveInterval() * 1000L);

                    if (log.isDebugEnabled())
                    {
                        ArrayList items = (ArrayList) ((AbstractHttpSession) session).getAttribute("items");
                        int numItems = -1000;
                        if (items != null)
                        {
                            numItems = items.size();
                        }

                        StringBuffer sb = new StringBuffer();
                        sb.append("!!!Did replicate session="+((AbstractHttpSession) session).getId());
                        sb.append(" on server ");
                        sb.append(serverName);
                        sb.append(", numitems=");
                        sb.append(numItems);
                        sb.append(", items = ");
                        if (items != null)
                        {
                            for (int n = 0; n < items.size(); ++n)
                            {
                                sb.append(items.get(n));
                                sb.append(" ");
                            }
                        }
                        sb.append(" - MaxInactiveInterval was: "+((AbstractHttpSession) session).getMaxInactiveInterval());
                        log.debug(sb.toString());
                    }
                    wasReplicated = true;
                }
                catch (ConnectException e)
                {
                    // Dropping the cached service makes the next lookup discover it afresh instead
                    // of reusing a dead stub.
                    clusterGroup.discardDiscoveredService(ReplicaSpace.class, replicaSpace);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Removed ReplicaSpace on server=" + serverName + " from the LookupCache");
                    }
                }
                catch (IllegalStateException ise)
                {
                    clusterGroup.discardDiscoveredService(ReplicaSpace.class, replicaSpace);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Removed ReplicaSpace on server=" + serverName + " from the LookupCache - " + ise.getMessage());
                    }
                }
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("ReplicaSpace is NULL, server=" + serverName);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("Failed to replicate HttpSession (" + ((AbstractHttpSession) session).getId() + ") on server=" + serverName, e);
        }
        return wasReplicated;
    }

    /**
     * Writes the cluster cookie for the response. A request with no local session whose cookie
     * names another primary first tries to recover the session from the cookie's backups. That
     * session is then registered under its JSESSIONID.
     */
    public void writeClusterCookie(ClusterHttpSession session, HttpServletRequest req, HttpServletResponse resp)
    {
        CookieInfo cookieInfo = null;

        // With no session, the CookieInfo comes straight from the request cookies and is not
        // attached to any session.
        if (session == null)
        {
            cookieInfo = new DefaultCookieInfo(req.getCookies());
            // A cookie that already names this server as primary needs no fetch.
            if (cookieInfo.getPrimaryServerName() != null && !thisServerName.equals(cookieInfo.getPrimaryServerName()) )
            {
                String id = getJSessionID(req);
                ClusterHttpSession backupSession = fetchSessionFromBackupServer(id, cookieInfo);
                if (backupSession != null)
                {
                    sessionManager.insertSession(id, backupSession);
                }
            }
        }
        else
        {
            cookieInfo = session.getCookieInfo();
        }



        // Sets this server as primary and picks backups if the cookie info has not been configured
        // yet.
        if (cookieInfo.isBackupServersConfigured() == false)
        {
            configureBackupServers(cookieInfo, req);
        }

        String[] backupServerNames = cookieInfo.getBackupServerNames();

        // Value is this server's name, a slash, then the backups joined by slashes. This server
        // "a" with backups ["b"] gives "a/b", and no backups give "a/".
        StringBuffer sb = new StringBuffer(thisServerName);
        sb.append('/');

        // Relies on backupServerNames being non-null; the configure step never stores null.
        for (int n = 0; n < backupServerNames.length; ++n)
        {
            sb.append(backupServerNames[n]);

            if (n < backupServerNames.length - 1)
            {
                sb.append("/");
            }

            if (backupServerNames[n] == null)
            {
                log.debug("backupServerNames[" + n + "] == null, primaryReplicationServers=" + primaryReplicationServerNames.toString() +
                    ", secondaryReplicationServers= " + secondaryReplicationServerNames);
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("rewriteClusterCookie: " + sb.toString() + ", session=" + session);
        }

        resp.addCookie(new Cookie("ObnefenCluster", sb.toString()));
    }

    /**
     * Records this server as primary. With no backups yet, it takes one round-robin pick.
     * Otherwise it takes the first live candidate, which is a cookie backup whenever one of those
     * still responds. The result holds at most one name and may be empty.
     */
    protected void configureBackupServers(CookieInfo cookieInfo, HttpServletRequest req)
    {
        cookieInfo.setPrimaryServerName(thisServerName);

        String[] backupServerNames = cookieInfo.getBackupServerNames();
        if (backupServerNames == null || backupServerNames.length == 0)
        {
            backupServerNames = calcBackupServerNames();
        }
        else
        {
            String[] possibleReplicationServers = calcPossibleReplicationServers(cookieInfo);
            if (possibleReplicationServers.length > 0)
            {
                backupServerNames = new String[] { possibleReplicationServers[0] };
            }
            else
            {
                backupServerNames = new String[ 0 ];
            }
        }

        cookieInfo.setBackupServerNames(backupServerNames);
        // Later replicate and writeClusterCookie calls skip configuration once this is set.
        cookieInfo.setBackupServersConfigured(true);
    }

    /**
     * Tries the cookie's backups in order and returns the first session that deserializes,
     * carrying the given cookieInfo. It returns null when none has it.
     */
    public ClusterHttpSession fetchSessionFromBackupServer(String id, CookieInfo cookieInfo)
    {

        if (log.isDebugEnabled())
        {
            log.debug("fetchSessionFromSecondary: begin");
        }

        String[] backupServers = cookieInfo.getBackupServerNames();

        // A failure on one server is logged and the loop moves to the next.
        for (int n = 0; n < backupServers.length; n++)
        {
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("!!!Trying to fetchSessionFromBackupServer(); id=" + id + "server=" + backupServers[n]);
                }

                ClusterHttpSession result = null;

                ReplicaSpace replicaSpace = null;
                {
                    try
                    {
                        replicaSpace = getReplicaSpace(backupServers[n]);
                        if (log.isDebugEnabled())
                        {
                            log.debug("!!! session="+id+" replicateSpace="+replicaSpace);
                        }

                        if (replicaSpace != null)
                        {
                            byte[] bytes = null;

                            try
                            {
                                // Any failure is logged at debug and rethrown, so the outer catch
                                // logs it and the next server is tried.
                                bytes = (byte[]) replicaSpace.get(id);
                            }
                            catch (Throwable ex)
                            {
                                log.debug("!!!session="+id+"replicaSpace.get() failed", ex);
                                throw (Exception) ex;
                            }
                            finally
                            {
                                log.debug("!!!session="+id+" bytes = "+bytes);
                            }


                            if (log.isDebugEnabled())
                            {
                                log.debug("!!!did fetch session="+id+", length=" + ((bytes != null) ? ""+bytes.length :  "NULL") + " from "+backupServers[n]);
                            }

                            // A null result means this backup holds no copy under that id.
                            if (bytes != null)
                            {
                                result = fromByteArray(bytes);
                                result.setCookieInfo(cookieInfo);

                                if (log.isDebugEnabled())
                                {
                                    ArrayList al = (ArrayList) ((AbstractHttpSession) result).getAttribute("items");
                                    log.debug("!!!Did fetch session=" + ((AbstractHttpSession) result).getId() + " from backup=" + backupServers[n] +
                                        ", itemCount=" + (al != null ? ("" + al.size()) : " NO items in session"));
                                }
                            }

                            // Clears the backup list even when no bytes were found, as long as the
                            // ReplicaSpace was reached.
                            if (thisServerName.equals(backupServers[n]))
                            {
                                // this server has now got the session, lets remove it from the
                                // list of backups

                                cookieInfo.setBackupServerNames(new String[0]);
                            }

                            if (result != null)
                            {
                                return result;
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("!!!fetchSessionFromBackupServer(): replicaSpace == null, session.id=" + id);
                            }
                        }
                    }
                    catch (ConnectException e)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("fetchSessionFromBackupServer(): got ConnectException, discarding replicaspace on server " + backupServers[n] + " from the LookupCache");
                        }
                        // Only a ConnectException drops the cached service; other failures keep it
                        // cached.
                        clusterGroup.discardDiscoveredService(ReplicaSpace.class, replicaSpace);
                    }
                }
            }
            catch (Exception e)
            {
                log.warn("Failed to fetch HttpSession from backup server: " + backupServers[n], e);
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("!!!Failed to fetch session="+id+" backups");
        }

        return null;
    }

    // fetch all sessions, identified by id from the cluster, and return the one created most recently
    public ClusterHttpSession findAndFetchNewestSession(String id, CookieInfo cookieInfo)
    {
        ClusterHttpSession result = null;
        ClusterHttpSession tmpResult = null;
        // Starts at 0, so a session whose creation time is 0 or less is never chosen. Ties keep
        // the copy met first in the map's iteration order.
        long newestCreationTime = 0;
        Map replicaSpaceMap = null;

        try
        {
            replicaSpaceMap = getAllReplicaSpaces();
        }
        catch (Exception e)
        {
            // replica spaces could not be looked up, no need for trying to fetch sessions
            return null;
        }

        Set keys = replicaSpaceMap.keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            try
            {
                byte[] bytes = null;
                bytes = (byte[]) ((ReplicaSpace) replicaSpaceMap.get(key)).get(id);
                if (bytes != null)
                {
                    tmpResult = fromByteArray(bytes);
                    // With copies created at 100 on b and 200 on c, the one from c wins, and its
                    // cookie lists c as the only backup.
                    if (((AbstractHttpSession) tmpResult).getCreationTime() > newestCreationTime)
                    {
                        newestCreationTime = ((AbstractHttpSession) tmpResult).getCreationTime();
                        result = tmpResult;
                        // Updated on each newer copy, so the cookie ends up naming the server that
                        // held the returned session.
                        cookieInfo.setBackupServerNames(new String[] { key });
                        result.setCookieInfo(cookieInfo);
                    }

                }
            }
            catch (Exception e)
            {
                log.warn("Failed to fetch HttpSession from server: " + key, e);
            }
        }

        return result;
    }

    /**
     * Maps each server name to its narrowed ReplicaSpace. Two services that report the same server
     * name keep only the one met later.
     */
    protected Map getAllReplicaSpaces() throws Exception
    {
        if (log.isDebugEnabled())
        {
            log.debug("getAllReplicaSpaces: begin");
        }

        Map replicaSpaceMap = new HashMap();

        ClusterServiceDescriptor serviceDescriptor = clusterGroup.createServiceDescriptor();
        // Only the cluster name is set, to sysContainerName, so the lookup is not tied to any one
        // server.
        serviceDescriptor.setServerName(null);
        serviceDescriptor.setClusterName(sysContainerName);

        ServerBusService[] serverBusServices = clusterGroup.discoverServices(ReplicaSpace.class, serviceDescriptor);
        for (int i = 0; i < serverBusServices.length; i++)
        {
            ReplicaSpace replicaSpace = null;
            if (serverBusServices[i] != null)
            {
                // PortableRemoteObject.narrow gives the RMI-IIOP-compatible cast to the remote
                // interface.
                replicaSpace = (ReplicaSpace)
                    PortableRemoteObject.narrow(serverBusServices[i], ReplicaSpace.class);

                if (replicaSpace != null)
                {
                    replicaSpaceMap.put(serverBusServices[i].getServerName(), replicaSpace);
                }
            }
        }

        return replicaSpaceMap;
    }



    /**
     * Returns null when no ReplicaSpace is discovered for that server within sysContainerName;
     * discovery errors propagate to the caller.
     */
    protected ReplicaSpace getReplicaSpace(String servername)
        throws Exception
    {
        if (log.isDebugEnabled())
        {
            log.debug("getReplicaSpace: begin");
        }

        if (log.isDebugEnabled())
        {
            log.debug("looking up ReplicaSpace on " + servername + "." + sysContainerName);
        }

        ReplicaSpace result = null;

        ClusterServiceDescriptor serviceDescriptor = clusterGroup.createServiceDescriptor();
        serviceDescriptor.setServerName(servername);
        serviceDescriptor.setClusterName(sysContainerName);

        ServerBusService serverBusService = clusterGroup.discoverService(ReplicaSpace.class, serviceDescriptor);
        if (serverBusService != null)
        {
            result = (ReplicaSpace)
                PortableRemoteObject.narrow(serverBusService, ReplicaSpace.class);
        }

        if (log.isDebugEnabled())
        {
            log.debug("ReplicaSpace=" + result);
        }
        return result;
    }

    /**
     * Uses standard Java serialization, so the session and all its attributes must be
     * Serializable. Otherwise writeObject throws and replicate counts the put as failed.
     */
    protected byte[] toByteArray(Object o) throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);

            return baos.toByteArray();
        }
        finally
        {
            if (oos != null)
            {
                oos.close();
            }
            if (baos != null)
            {
                baos.close();
            }
        }
    }

    /**
     * Close failures are swallowed, so they cannot hide the deserialized session or the original
     * read exception.
     */
    protected ClusterHttpSession fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;

        try
        {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);

            return (ClusterHttpSession) ois.readObject();
        }
        finally
        {
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (Exception e) {}
            }
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Only logs; server groups change through serviceAdded, not through membership events.
     */
    public void membersJoined(ClusterMemberInfo[] member)
    {
        if (log.isDebugEnabled())
        {
            StringBuffer msg = new StringBuffer("membersJoined: ");
            for (int n = 0; n < member.length; ++n)
            {
                msg.append(member[n]);
                if (n < member.length - 1)
                {
                    msg.append(", ");
                }
            }
            log.debug(msg);
        }
    }

    public void membersLeft(ClusterMemberInfo[] member)
    {
        if (log.isDebugEnabled())
        {
            StringBuffer msg = new StringBuffer("membersLeft: ");
            for (int n = 0; n < member.length; ++n)
            {
                msg.append(member[n]);
                if (n < member.length - 1)
                {
                    msg.append(", ");
                }
            }
            log.debug(msg);
        }
    }

    /**
     * Returns the value of the first cookie named JSESSIONID, or null when the request has no
     * cookies or none with that name.
     */
    protected String getJSessionID(HttpServletRequest req)
    {
        String sessionId = null;
        Cookie jSessionId = null;
        if (sessionId == null)
        {
            Cookie[] cookies = req.getCookies();
            if (cookies != null)
            {
                for (int n = 0; n < cookies.length; ++n)
                {
                    if (cookies[n].getName().equals("JSESSIONID"))
                    {
                        jSessionId = cookies[n];
                        sessionId = jSessionId.getValue();

                        if (log.isDebugEnabled())
                        {
                            log.debug("Did find JSESSIONID in cookie: " + sessionId);
                        }
                        break;
                    }
                }
            }
        }
        return sessionId;
    }

    /**
     * Files each new ReplicaSpace by node: this node goes to the secondary group, others to the
     * primary group. A name equal to this server is ignored by addServerName.
     */
    public void serviceAdded(ServerBusService service, ClusterServiceDescriptor descriptor)
    {
        if (log.isDebugEnabled())
        {
            log.debug("serviceAdded: descriptor.serverName=" + descriptor.getServerName() + ", descriptor.nodeName=" + descriptor.getNodeName());
        }
        if (getNodeName().equals(descriptor.getNodeName()))
        {
            secondaryReplicationServerNames.addServerName(descriptor.getServerName());
        }
        else
        {
            primaryReplicationServerNames.addServerName(descriptor.getServerName());
        }
    }

    /**
     * Only logs; the groups keep the name, and later picks pass over it through their
     * discoverService checks.
     */
    public void serviceRemoved(ServerBusService service, ClusterServiceDescriptor descriptor)
    {
        if (log.isDebugEnabled())
        {
            log.debug("serviceAdded: descriptor.serverName=" + descriptor.getServerName() + ", descriptor.nodeName=" + descriptor.getNodeName());
        }
    }
}
