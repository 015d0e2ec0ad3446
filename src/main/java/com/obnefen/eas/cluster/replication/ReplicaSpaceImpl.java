/*
 * Holds replicated objects for one server as key/entry pairs with expiry times, plus an optional
 * tree of named child spaces that behave the same way. put stamps each entry with an absolute
 * expiry, get and remove read or drop it, and collectGarbage later sweeps expired entries in this
 * space and all its children. A planned-failover flag closes put, get and remove, while copyTo
 * still pushes every entry and subspace to another ReplicaSpace with its remaining lifetime.
 * bindings and subspaces are guarded by locking on the tables themselves.
 */
package com.obnefen.eas.cluster.replication;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.cluster.ReplicaSpaceCommunicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class ReplicaSpaceImpl
implements ReplicaSpace
{
    private static final Category log =
        Category.getInstance(ReplicaSpaceImpl.class);

    public ReplicaSpaceImpl(String serverName)
           throws RemoteException
    {
        this.serverName = serverName;
        // Keys map to Entry objects, not to the stored values; Hashtable rejects null keys, so put
        // with a null key throws NullPointerException.
        bindings = new Hashtable();
    }

    /*-- ReplicaSpace: Methods ----------------------------------------------*/

    public String getServerName()
    {
        return this.serverName;
    }

    /**
     * Affects this space only; each child made by createSubspace has its own flag, which starts
     * false.
     */
    public void setPlannedFailoverState(boolean state)
    {
        this.inPlannedFailoverState = state;
    }

    public void collectGarbage()
    {
        if (log.isDebugEnabled()) log.debug("Starting garbage collection");

        int nRemoves = 0;
        int nMembers = 0;

        synchronized (this.bindings)
        {
            Set keys = this.bindings.keySet();
            // The keys are copied to an array first, so entries can be removed inside the loop
            // without going through a live key-set iterator.
            Object[] keyArray = new Object[this.bindings.size()];
            keyArray = keys.toArray(keyArray);
            nMembers = keyArray.length;

            long now = System.currentTimeMillis();

            for (int n = 0; n < keyArray.length; n++)
            {
                Entry e = (Entry) this.bindings.get(keyArray[n]);
                // Strictly greater: an entry put at 10,000 ms with ttl 5,000 has gcTime 15,000,
                // survives a sweep at 15,000 and is removed by one at 15,001. get does not check
                // gcTime, so an expired entry stays readable until a sweep.
                if (now > e.gcTime)
                {
                    this.bindings.remove(keyArray[n]);
                    nRemoves++;
                }
            }
        }

        if (log.isDebugEnabled()) log.debug(
            "Did collect " + nRemoves + " entries as garbage, out of " +
                nMembers + " candidates");

        if (this.subspaces != null)
        {
            Collection col = null;

            synchronized (this.subspaces)
            {
                // Children are copied under the lock and swept after it is released, so a long
                // recursive sweep does not block createSubspace or getSubspace here.
                col = new ArrayList(this.subspaces.values());
            }

            Iterator i = col.iterator();
            while (i.hasNext())
            {
                ReplicaSpaceImpl child = (ReplicaSpaceImpl) i.next();
                child.collectGarbage();
            }
        }
    }

    public void put(Object key, Object value, long ttl)
           throws ReplicaSpaceCommunicationException
    {
        if (this.inPlannedFailoverState)
        {
            throw new IllegalStateException("ReplicaSpace is closed since the server is performing planned failover");
        }

        if (log.isDebugEnabled()) log.debug("put: key=" + key + ", value=" + value);

        synchronized (bindings)
        {
            Entry entry = new Entry();
            entry.key   = key;
            entry.value = value;
            // A zero or negative ttl makes the entry due at once; a ttl large enough to overflow
            // the sum wraps gcTime negative, so that entry is also removed by the next sweep.
            entry.gcTime = System.currentTimeMillis() + ttl;
            bindings.put(key, entry);
        }
    }

    public Object get(Object key)
           throws ReplicaSpaceCommunicationException
    {
        if (this.inPlannedFailoverState)
        {
            throw new IllegalStateException("ReplicaSpace is closed since the server is performing planned failover");
        }

        if (log.isDebugEnabled()) log.debug("get: key=" + key);

        Object result = null;

        synchronized (bindings)
        {
            Entry entry = (Entry) bindings.get(key);
            if(entry != null) result = entry.value;
        }

        if (log.isDebugEnabled()) log.debug("get() = " + result);

        return result;
    }

    public Object remove(Object key)
           throws ReplicaSpaceCommunicationException
    {
        if (this.inPlannedFailoverState)
        {
            throw new IllegalStateException("ReplicaSpace is closed since the server is performing planned failover");
        }

        if (log.isDebugEnabled()) log.debug("remove: key=" + key);

        synchronized (bindings)
        {
            // Returns the value stored for the key, as get does, or null if there was none.
            Entry entry = (Entry) bindings.remove(key);
            return entry != null ? entry.value : null;
        }
    }

    public Map asMap()
           throws ReplicaSpaceCommunicationException
    {
        if (log.isDebugEnabled()) log.debug("asMap: ");

        synchronized (bindings)
        {
            // Shallow copy of the table: callers get keys mapped to the internal Entry objects,
            // and unlike put, get and remove this ignores the failover flag.
            return (Map) bindings.clone();
        }
    }

    public void createSubspace(String name)
           throws ReplicaSpaceCommunicationException,
                  IllegalArgumentException,
                  RemoteException
    {
        if (log.isDebugEnabled()) log.debug("createSubspace: ");

        // Checked once outside and again inside the lock on this, so concurrent first calls create
        // only one table; the field is volatile so other threads see it fully built.
        if (this.subspaces == null)
        {
            synchronized (this)
            {
                if (this.subspaces == null)
                {
                    this.subspaces = new Hashtable();
                }
            }
        }

        synchronized (this.subspaces)
        {
            if (this.subspaces.containsKey(name))
            {
                throw new IllegalArgumentException(
                    "ReplicaSpace already contains a subspace named " + name);
            }

            // The child takes this space's server name but starts with empty bindings and no
            // subspaces.
            this.subspaces.put(name, new ReplicaSpaceImpl(this.serverName));
        }
    }

    public void removeSubspace(String name)
           throws ReplicaSpaceCommunicationException,
                  IllegalArgumentException
    {
        if (log.isDebugEnabled())
            log.debug("removeSubspace: name=" + name);

        if (this.subspaces != null)
        {
            synchronized (this.subspaces)
            {
                Object child = this.subspaces.remove(name);
                if (child == null)
                {
                    throw new IllegalArgumentException("No such subspace: " + name);
                }
            }
        }
        else throw new IllegalArgumentException("No such subspace: " + name);
    }

    public ReplicaSpace getSubspace(String name)
           throws ReplicaSpaceCommunicationException,
                  IllegalArgumentException
    {
        if (log.isDebugEnabled()) log.debug("getSubspace: name=" + name);

        if (this.subspaces != null)
        {
            ReplicaSpace result = null;

            synchronized (this.subspaces)
            {
                result = (ReplicaSpace) this.subspaces.get(name);
            }

            // A missing name and a space with no subspaces yet both end in
            // IllegalArgumentException; null is never returned.
            if (result != null) return result;
            else throw new IllegalArgumentException("No such subspace: " + name);
        }
        else throw new IllegalArgumentException("No such subspace: " + name);
    }

    public boolean copyTo(ReplicaSpace remoteReplicaSpace)
    {
        boolean noErrors = true;

        Iterator iterator;

        // The bindings lock is held across every remote put, so local put, get and remove on this
        // space wait until this level has been copied.
        synchronized (this.bindings)
        {
            Set keys = this.bindings.keySet();
            iterator = keys.iterator();
            while(iterator.hasNext())
            {
                // Keys must be Strings here; any other key type fails this cast with
                // ClassCastException.
                String key = (String)iterator.next();
                Entry entry = (Entry)this.bindings.get(key);
                try
                {
                    // The remote ttl is the lifetime left: an entry due at 20,000 copied at 18,500
                    // gets ttl 1,500, while an already expired one gets a negative ttl and goes at
                    // the remote's next sweep.
                    remoteReplicaSpace.put(key, entry.value, entry.gcTime - System.currentTimeMillis());
                }
                catch (RemoteException ex)
                {
                    noErrors = false;
                }
            }
        }

        // subspaces is only created once the first subspace is added
        if (this.subspaces == null) return noErrors;

        synchronized (this.subspaces)
        {
            Set subSpaceKeys = this.subspaces.keySet();
            iterator = subSpaceKeys.iterator();

            while(iterator.hasNext())
            {
                String key = (String)iterator.next();
                ReplicaSpace localSubSpace = (ReplicaSpace)this.subspaces.get(key);
                try
                {
                    // The remote subspace is created under the same name, then fetched and filled
                    // recursively; only RemoteException is caught, so other exceptions from these
                    // calls end the copy.
                    remoteReplicaSpace.createSubspace(key);
                    ReplicaSpace remoteSubSpace = remoteReplicaSpace.getSubspace(key);
                    boolean subResult = localSubSpace.copyTo(remoteSubSpace);
                    if (subResult == false) noErrors = false;
                }
                catch (RemoteException ex)
                {
                    noErrors = false;
                }
            }
        }

        return noErrors;
    }

    /*-- ReplicaSpaceImpl: Member Definitions -------------------------------*/

    static class Entry
    {
        Object key;
        Object value;
        long   gcTime;
    }

    /*-- ReplicaSpaceImpl: Member Variables ---------------------------------*/

    protected String      serverName;
    /**
     * Read only at the start of put, get and remove.
     */
    protected boolean inPlannedFailoverState = false;
    protected Hashtable   bindings;
    /**
     * Null until the first createSubspace; volatile for the double-checked creation there.
     */
    protected volatile Map subspaces;
}
