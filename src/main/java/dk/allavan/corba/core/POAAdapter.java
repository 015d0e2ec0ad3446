/*
 * Turns an incoming request into a ServerInvocation for the POA named in the object key, and
 * gathers usable local profiles from the manager's acceptors. Every outcome is returned as an
 * invocation, never thrown. System exceptions, such as TRANSIENT while discarding or
 * OBJECT_NOT_EXIST when nothing matches, and location forwards are each wrapped in a fresh
 * POAServerInvocation carrying that result. The active flag is switched by the manager through
 * discard and activate.
 */
package dk.allavan.corba.core;

import java.util.ArrayList;

import org.apache.log4j.Category;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;

/**
 * Implements a POA based adapter.
 *
 * This is just a small wrapper around the POAManager.
 *
 */

class POAAdapter implements Adapter
{
    static Category log = Category.getInstance(POAAdapter.class);

    POAManager manager;
    /**
     * False after discard; every new request is then answered with TRANSIENT until activate is
     * called.
     */
    boolean active;
    ORB orb;

    POAAdapter(POAManager manager, ORB orb)
    {
        this.manager = manager;
        this.orb = orb;
        this.active = true;
    }

    public ServerInvocation createServerInvocation(final ServerInvocationTerminator terminator,
                                                   final SelectedProfile sprofile,
                                                   final int request_id,
                                                   final String operation,
                                                   final InputStream is,
                                                   final ServiceContext[] scl)
            {
        
        ServerInvocation inv = null;
        try {
            if (active == false) {
                throw new TRANSIENT("POA is discarding requests");
            }
            POA.Key key = new POA.Key();
            // An unparseable key does not fail here; it falls through to the bootstrap check
            // below, with inv still null.
            if (!key.parse(orb, sprofile.key)) {
                if (log.isDebugEnabled()) {
                    log.debug("cannot parse key");
                }
            }
            else {
                POA poa = manager.__locatePOA(key);
                if (poa == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("cannot locate poa " + key.getPOAName());
                    }
                }
                else {
                    inv = poa.__createServerInvocation(key.getOID(),
                            terminator,
                            sprofile,
                            request_id,
                            operation,
                            is,
                            scl);
                }
            }
            // Reached with no invocation only when the key could not be parsed or no POA matched.
            // A key the ORB's root lookup knows causes a non-permanent forward to that IOR.
            if (inv == null) {
                //
                // Check bootstrap manager.
                //
                IOR bootIOR = orb.__locate_root(sprofile.key);
                if (bootIOR != null) {
                    throw new LocationForwardException(bootIOR, false);
                }
            }
            if (inv == null) {
                throw new OBJECT_NOT_EXIST();
            }
            return inv;
        }
        catch (SystemException ex) {
            inv =  new POAServerInvocation(orb,
                    terminator,
                    sprofile,
                    request_id,
                    operation,
                    is,
                    scl);
            inv.setSystemException(ex);
            return inv;
        }
        catch (LocationForwardException ex) {
            inv =  new POAServerInvocation(orb,
                    terminator,
                    sprofile,
                    request_id,
                    operation,
                    is,
                    scl);
            inv.setLocationForward(ex.getIor(), ex.isPermanent());
            return inv;
        }
            }

    public void discard() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    public SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
        // Collects the local profiles from each acceptor, in acceptor order. An inactive manager
        // makes getAcceptors throw AdapterInactive, which is passed to the ORB as fatal.
        try {
            Acceptor[] acceptors = manager.getAcceptors();
            ArrayList seq = new ArrayList();
            for (int i = 0; i < acceptors.length; i++) {
                SelectedProfile[] locals = acceptors[i].get_local_profiles(ior);
                for (int j = 0; j < locals.length; j++) {
                    seq.add(locals[j]);
                }
            }
            SelectedProfile[] result = new SelectedProfile[seq.size()];
            seq.toArray(result);
            return result;
        }
        catch (AdapterInactive ex) {
            orb.__fatal(ex);
            return null;
        }
    }
}
