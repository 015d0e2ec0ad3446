/*
 * Holds a state and the POAs registered under their names, and drives a ServerManager and a
 * POAAdapter to match that state. The state is null until the first transition and then becomes
 * ACTIVE, HOLDING, DISCARDING or INACTIVE; INACTIVE is final, and every transition or acceptor
 * query made after it throws AdapterInactive. Each transition is synchronized and wakes waiters
 * with notifyAll. Requests reach POAs through __locatePOA, which falls back to the ORB's global
 * lookup and forwards requests for POAs owned by another manager; __getServantObject uses it for
 * local calls and falls back to the ORB's bootstrap references.
 */
package dk.allavan.corba.core;

import com.obnefen.util.ByteString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.TRANSIENT;
import org.omg.IOP.IOR;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * Implements the POAManager class. The POA manager manages a number of POA
 * objects.
 *
 */

public class POAManager extends LocalObject implements org.omg.PortableServer.POAManager {

    static Category log = Category.getInstance(POAManager.class);

    ORB orb;
    Map poas;
    /**
     * Left null by the constructor, so __checkActive throws TRANSIENT until activate is called.
     */
    State state;
    Acceptor[] acceptors;
    ServerManager serverManager;
    String name;
    Adapter adapter;
    int giop_major = 1;
    int giop_minor = 2;
    LocalServer local;

    /**
     * POA manager constructor.
     *
     * @param orb       the ORB
     * @param name      the name of the poa manager
     * @param acceptors array of acceptors
     */
    public POAManager(ORB orb, String name, Acceptor[] acceptors) {
        this.orb = orb;
        this.name = name;
        this.acceptors = acceptors;
        // Synchronized because __locatePOA and __waitForOutstandingRequests read the map without
        // holding the manager's lock.
        this.poas = Collections.synchronizedMap(new HashMap());
        // The adapter and server manager are created once, here, and are reused by every state
        // transition.
        this.adapter = new POAAdapter(this, orb);
        this.serverManager = new ServerManager(orb, acceptors, adapter);
    }

    public synchronized void activate()
            throws AdapterInactive
    {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        // Repeating activate is a no-op. Otherwise, the server manager resumes and the adapter
        // stops discarding.
        if (state != State.ACTIVE) {
            state = State.ACTIVE;
            notifyAll();
            serverManager.activate();
            adapter.activate();
        }
    }

    public synchronized void hold_requests(boolean wait_for_completion)
            throws AdapterInactive
    {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        if (state != State.HOLDING) {
            state = State.HOLDING;
            notifyAll();
            serverManager.hold();
            // The adapter is set active rather than discarding, so requests held now are
            // processed, not rejected, once they are released.
            adapter.activate();
            if (wait_for_completion) {
                __waitForOutstandingRequests();
            }
        }
    }

    public synchronized void discard_requests(
            boolean wait_for_completion
    )
            throws AdapterInactive
    {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        if (state != State.DISCARDING) {
            state = State.DISCARDING;
            notifyAll();
            // Release held requests so the adapter answers them, and new ones, with TRANSIENT.
            adapter.discard();
            serverManager.activate();
            if (wait_for_completion) {
                __waitForOutstandingRequests();
            }
        }
    }

    public synchronized void deactivate(
            boolean etherealize_objects,
            boolean wait_for_completion
    )
            throws AdapterInactive
    {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }
        if (state != State.INACTIVE) {
            state = State.INACTIVE;

            if (log.isDebugEnabled()) {
                log.debug("POAManager.deactivate requested, name=" + name);
            }
            // The server manager is destroyed before waiting and etherealizing; the ORB is told
            // about the deactivation only after all of that.
            serverManager.destroy();
            if (wait_for_completion) {
                __waitForOutstandingRequests();
            }
            if (etherealize_objects) {
                for (Iterator it = poas.values().iterator(); it.hasNext();) {
                    POA poa = (POA) it.next();
                    if (poa != null) {
                        poa.__etheralize();
                    }
                }
            }
            notifyAll();
            orb.__poa_manager_deactivated(this);
        }
    }


    public State get_state() {
        return this.state;
    }

    public dk.allavan.corba.core.Acceptor[] getAcceptors()
            throws AdapterInactive
    {
        if (state == State.INACTIVE) {
            throw new AdapterInactive();
        }

        return acceptors;
    }

    /**
     * Get the name of this POA manager.
     *
     * @return the name
     */
    String getName() {
        return name;
    }

    void __waitForOutstandingRequests() {
        try {
            POACurrent current = (dk.allavan.corba.core.POACurrent) orb.resolve_initial_references("POACurrent");
            // Waiting from inside one of this manager's own invocations would wait on the caller's
            // own request, so BAD_INV_ORDER is thrown instead.
            if (current.__serverInvocationCurrent(this)) {
                throw new BAD_INV_ORDER();
            }
        }
        catch (ClassCastException ex) {
            // no usable POACurrent; skip the check.
        }
        catch (InvalidName ex) {
            // no usable POACurrent; skip the check.
        }
        // Waits on each registered POA in turn.
        for (Iterator it = poas.values().iterator(); it.hasNext();) {
            POA poa = (POA) it.next();
            if (poa != null) {
                poa.__waitForOutstandingRequests();
            }
        }
    }

    synchronized void __addPOA(POA poa) {
        // Registration is keyed by POA name, so a second POA with the same name replaces the first
        // in this map; the POA is also registered with the ORB.
        poas.put(poa.__getPOAName(), poa);
        orb.__register(poa);
    }

    synchronized void __removePOA(POA poa) {
        poas.remove(poa.__getPOAName());
    }

    public void __checkActive()
            throws TRANSIENT
    {
        if (state != State.ACTIVE) {
            throw new TRANSIENT();
        }
    }

    public POA __locatePOA(POA.Key key)
            throws LocationForwardException {
        POA.Name name = key.getPOAName();
        ByteString[] path = name.path;
        // A request arriving while inactive is reported to the ORB as fatal.
        if (state == State.INACTIVE) {
            orb.__fatal("POA manager received request while inactive");
        }
        POA poa = (POA) poas.get(name);
        if (poa == null) {
            // POAs not registered here are looked up across the ORB. If the POA found belongs to
            // another manager, the request is forwarded, non-permanently, to an IOR that POA
            // builds for the same object id.
            poa = orb.__locate(name);
            // check for redirection.
            if (poa != null && poa.the_POAManager() != this) {
                IOR ior = poa.__createIOR(key.getOID(), "");
                throw new LocationForwardException(ior, false);
            }
        }
        return poa;
    }

    /**
     * Find servant object for the specified object key.
     *
     * @throws LocationForwardException if the object is to be found elsewhere
     * @throws AdapterInactive          if this manager is inactive
     */
    public dk.allavan.corba.core.ServantObject __getServantObject(byte[] key_data, Policies policies)
            throws LocationForwardException,
            AdapterInactive {
        // Only the state check holds the lock; the key parsing and POA lookup that follow run
        // unlocked.
        synchronized (this) {
            if (state == State.INACTIVE) {
                throw new AdapterInactive();
            }
        }

        POA.Key key = new POA.Key();
        // An unparseable key or an unknown POA falls through to the bootstrap check. The result is
        // null only when that check finds nothing as well.
        if (key.parse(orb, key_data)) {
            POA poa = __locatePOA(key);
            if (poa != null) {
                return poa.__getServantObject(key.getOID(), policies);
            }
        }
        //
        // Check bootstrap manager.
        //
        IOR bootIOR = orb.__locate_root(key_data);
        if (bootIOR != null) {
            throw new LocationForwardException(bootIOR, false);
        }

        return null;
    }

    LocalServer getLocalServer()
    {
        return serverManager.getLocalServer();
    }

}
