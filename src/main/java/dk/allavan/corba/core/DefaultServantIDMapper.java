/*
 * Keeps a POA's active object map. OIDs map to ServantEntry records, servants map back to their
 * ids when the unique-id policy holds, and OIDs also map to the ServantObjects handed out by
 * getServantObject. activate adds an entry, and deactivate marks it pending; the removal in
 * __deactivate runs once the entry's invocation count, raised by preinvoke and lowered by
 * postinvoke, reaches zero, so those two calls must be paired. A lookup that meets a pending entry
 * waits for the removal and then retries.
 */
package dk.allavan.corba.core;

import com.obnefen.util.IdentityHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

class DefaultServantIDMapper extends ServantIDMapper {

    static Category log = Category.getInstance(DefaultServantIDMapper.class
            .getName());

    ORB orb;

    POA poa;

    Map idToServantMap; // OID -> ServantEntry

    /**
     * Created only under the unique-id policy and null otherwise, so every use checks for null
     * first.
     */
    Map servantToIdMap; // Servant -> byte[]

    /**
     * Guarded by locking the map itself in every method except destroy.
     */
    Map idToServantObjectMap; // OID -> ServantObjectEntry

    POAPolicies policies;

    DefaultServantIDMapper(POAPolicies policies, ORB orb, POA poa) {
        this.orb = orb;
        this.poa = poa;
        this.policies = policies;

        // Each get, put and remove locks the map itself, the lock activate holds for check-then-put.
        idToServantMap = Collections.synchronizedMap(new HashMap());

        if (policies.hasUniqueIdPolicy()) {
            servantToIdMap = new IdentityHashMap();
        }

        idToServantObjectMap = new HashMap();
    }

    /**
     * locate throws OBJECT_NOT_EXIST when no active servant exists for the id; that, like any
     * other system exception, is logged and turned into a null result.
     */
    ServantObject getServantObject(POA poa, byte[] oid, Policies policies)
            throws LocationForwardException {
        try {
            CookieHolder cookie = null;
            Servant servant = locate(oid, poa, "", cookie);
            return getServantObject(poa, oid, policies, servant);
        } catch (SystemException ex) {
            log.error("getServantObject", ex);
        }
        return null;
    }

    /**
     * A new ServantObject is made on every call and added to the OID's entry, which is created on
     * first use, so a later activate or deactivate of that OID can flag every copy handed out.
     */
    private ServantObject getServantObject(POA poa, byte[] oid,
            Policies policies, Servant servant) {
        OID oidKey = new OID(oid);
        ServantObject so = new ServantObject(poa, oid, servant);

        synchronized (idToServantObjectMap) {
            ServantObjectEntry ent = (ServantObjectEntry) idToServantObjectMap
                    .get(oidKey);

            if (ent == null) {
                ent = new ServantObjectEntry(oid);
                idToServantObjectMap.put(oidKey, ent);
            }
            ent.add(so);
        }

        return so;
    }

    void destroy(POA poa, boolean etherealizeServants) {
        // Just drop everything on the floor
        idToServantMap.clear();

        if (servantToIdMap != null) {
            servantToIdMap.clear();
        }

        // ToDo: mark all ServantObjects as deactivated
        idToServantObjectMap.clear();
    }

    /**
     * Unknown ids and entries already pending or deactivated are ignored. With invocations in
     * flight the entry only becomes pending; with a count of 2, for example, the postinvoke that
     * brings it to 0 finishes the removal.
     */
    void deactivate(POA poa, byte[] id) {
        OID oidKey = new OID(id);

        ServantEntry ent = (ServantEntry) idToServantMap.get(oidKey);

        if (ent != null) {
            synchronized (ent) {
                if (ent.isActive()) {
                    ent.setDeactivatePending();

                    int cnt = ent.getInvocationCount();

                    if (cnt == 0) {
                        __deactivate(poa, oidKey, ent);
                    }
                }
            }
        }
    }

    /**
     * Runs while deactivate or postinvoke holds the entry's lock. setDeactivated wakes threads
     * blocked in id_to_servant, but they cannot resume until that lock is released, which happens
     * after the map removal below, so their retry no longer finds this entry.
     */
    void __deactivate(POA poa, OID oidKey, ServantEntry ent) {
        // Deactivate all ServantObjects pointing to the (oid, servant) pair
        synchronized (idToServantObjectMap) {
            ServantObjectEntry soEnt = (ServantObjectEntry) idToServantObjectMap
                    .get(oidKey);

            if (soEnt != null) {
                soEnt.deactivate();
                idToServantObjectMap.remove(oidKey);
            }
        }

        if (servantToIdMap != null) {
            Servant servant = ent.getServant();

            if (servant != null) {
                servantToIdMap.remove(servant);
            }
        }

        // Now we can erase all references to the servant
        ent.clearServant();

        // We are now deactivated. Unblock any other threads
        ent.setDeactivated();

        // Finally remove it from the maps.
        idToServantMap.remove(oidKey);
    }

    /**
     * id_to_servant waits out a pending deactivation and reports an active entry as
     * ObjectAlreadyActive. The checks, the put and __activate then run under the map lock, so of
     * two concurrent activations of one OID only the first inserts. The second sees the key,
     * loops, and then fails the lookup.
     */
    void activate(byte[] id, Servant servant) throws ObjectAlreadyActive,
            WrongPolicy {
        OID oidKey = new OID(id);

        while (true) {
            if (id_to_servant(id, true) != null) {
                throw new ObjectAlreadyActive();
            }
            synchronized (idToServantMap) {
                if (servantToIdMap != null && servantToIdMap.containsKey(servant)) {
                    throw new ObjectAlreadyActive();
                }
                if (idToServantMap.containsKey(oidKey)) {
                    // We raced the deactivation. So try again.
                } else {
                    ServantEntry ent = new ServantEntry(servant);

                    idToServantMap.put(oidKey, ent);

                    __activate(oidKey, servant);
                    break;
                }
            }
        }
    }

    /**
     * ServantObjects still recorded under this OID belong to an earlier activation, so they are
     * flagged deactivated and dropped before the new servant is registered.
     */
    void __activate(OID oidKey, Servant servant) {
        // Deactivate all ServantObjects pointing to the oid
        synchronized (idToServantObjectMap) {
            ServantObjectEntry ent = (ServantObjectEntry) idToServantObjectMap
                    .get(oidKey);
            if (ent != null) {
                ent.deactivate();
                idToServantObjectMap.remove(oidKey);
            }
        }

        if (servantToIdMap != null) {
            synchronized (servantToIdMap) {
                servantToIdMap.put(servant, oidKey.data);
            }
        }

        orb.set_delegate(servant);
    }

    /**
     * Returns null for a null servant, when the unique-id policy is off, or when the servant has
     * no recorded id.
     */
    byte[] servant_to_id(Servant servant, Current current) {
        if (servant != null) {
            if (servantToIdMap != null) {
                return (byte[]) servantToIdMap.get(servant);
            }
        }

        return null;
    }

    /**
     * Returns null when no entry exists and the servant of an active entry otherwise. A pending
     * entry makes the caller wait for the deactivation to finish and look again, so a servant in
     * mid-deactivation is never returned.
     */
    Servant id_to_servant(byte[] oid, boolean activeOnly) {
        OID oidKey = new OID(oid);

        while (true) {
            ServantEntry ent;

            ent = (ServantEntry) idToServantMap.get(oidKey);

            if (ent != null) {
                synchronized (ent) {
                    if (!ent.isActive()) {
                        // In case we have found an ServantEntry which is in the
                        // process of being deactivated, just wait for it to
                        // finish and
                        // retry the search.
                        ent.waitUntilDeactivated();
                        continue;
                    }

                    return ent.getServant();
                }
            }

            return null;
        }
    }

    Servant locate(byte[] oid, POA poa, String operation, CookieHolder cookieH)
            throws LocationForwardException {
        Servant result = id_to_servant(oid, true);
        if (result != null) {
            return result;
        }
        throw new OBJECT_NOT_EXIST();
    }

    /**
     * The count is raised even on a pending entry, which keeps the removal waiting until the
     * matching postinvoke.
     */
    void preinvoke(byte[] oid) {
        OID oidKey = new OID(oid);

        ServantEntry ent = (ServantEntry) idToServantMap.get(oidKey);
        if (ent != null) {
            ent.incrementInvocation();
        }
    }

    /**
     * Lowers the count and, when it reaches zero on a pending entry, performs the deferred removal
     * on this thread while still holding the entry's lock.
     */
    void postinvoke(POA poa, Servant servant, String operation, byte[] oid,
            Object cookie) {
        OID oidKey = new OID(oid);

        ServantEntry ent = (ServantEntry) idToServantMap.get(oidKey);

        if (ent != null) {
            synchronized (ent) {
                ent.decrementInvocation();

                if ((ent.getInvocationCount() == 0)
                        && (ent.state == ServantEntry.STATE_DEACTIVATE_PENDING)) {
                    __deactivate(poa, oidKey, ent);
                }
            }
        }
    }

    /**
     * Wraps an id so that the maps compare ids by content rather than by array identity. The hash
     * shifts left and xors each sign-extended byte: {1, 2} gives 1, then (1 << 1) ^ 2 = 0.
     */
    static class OID {
        byte[] data;

        OID(byte[] data) {
            this.data = data;
        }

        public int hashCode() {
            int code = 0;

            for (int i = 0; i < data.length; i++) {
                code = (code << 1) ^ data[i];
            }

            return code;
        }

        public boolean equals(Object obj) {
            OID other = (OID) obj;

            return Arrays.equals(data, other.data);
        }
    }

    /**
     * State goes from active to deactivate-pending to deactivated. Active is 0, the field's
     * default, so a new entry starts active, and only the last step notifies waiters.
     */
    static class ServantEntry {
        private Servant servant;

        private int invocationCount;

        static int STATE_ACTIVE = 0;

        static int STATE_DEACTIVATE_PENDING = 1;

        static int STATE_DEACTIVATED = 2;

        private int state;

        ServantEntry(Servant s) {
            servant = s;
        }

        void setServant(Servant s) {
            servant = s;
        }

        void clearServant() {
            servant = null;
        }

        Servant getServant() {
            return servant;
        }

        synchronized int getInvocationCount() {
            return invocationCount;
        }

        synchronized void incrementInvocation() {
            invocationCount++;
        }

        synchronized void decrementInvocation() {
            invocationCount--;
        }

        boolean isActive() {
            if (state == STATE_ACTIVE) {
                return true;
            } else {
                return false;
            }
        }

        void setDeactivatePending() {
            state = STATE_DEACTIVATE_PENDING;
        }

        synchronized void setDeactivated() {
            state = STATE_DEACTIVATED;
            notifyAll();
        }

        /**
         * An interrupt is swallowed and the wait repeated, so the method returns only once the
         * state is deactivated.
         */
        synchronized void waitUntilDeactivated() {
            while (state != STATE_DEACTIVATED) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // Ok to ignore. Let's just retry.
                }
            }
        }
    }

    static class ServantObjectEntry {
        private List servantObjects;

        private byte[] oid;

        ServantObjectEntry(byte[] oid) {
            this.oid = oid;

            servantObjects = new LinkedList();
        }

        void deactivate() {
            Iterator it = servantObjects.iterator();

            while (it.hasNext()) {
                ((ServantObject) it.next()).setDeactivated(true);
            }

            servantObjects.clear();
        }

        void add(ServantObject so) {
            servantObjects.add(so);
        }

        /**
         * Matches by reference and returns true only when the removed object was the last one;
         * false means either that it was not found or that others remain.
         */
        boolean remove(ServantObject so) {
            ListIterator it = servantObjects.listIterator();

            while (it.hasNext()) {
                ServantObject x = (ServantObject) it.next();
                if (x == so) {
                    it.remove();
                    if (servantObjects.size() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }
}
