/*
 * Runs invocations inside the process. send turns the client invocation's marshalled arguments
 * into an input stream and hands a server invocation to the adapter. The
 * ServerInvocationTerminator callbacks then complete the matching client invocation, found by
 * request id in clientInvocations. A new server starts holding: send blocks until activate or
 * destroy. destroy fails every pending invocation with INITIALIZE, and later sends fail with
 * TRANSIENT. The holding, destroyed and map state is guarded by this object's monitor.
 */
package dk.allavan.corba.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;

class LocalServer extends Server implements ServerInvocationTerminator {
    ORB orb;
    Adapter adapter;
    int next_request_id;
    /**
     * Starts true, so requests wait until activate is called.
     */
    boolean holding;
    boolean destroyed;
    /**
     * Maps Integer request id to the pending ClientInvocation; only requests that expect a
     * response are entered.
     */
    Map clientInvocations;

    LocalServer(ORB orb, Adapter adapter) {
        this.orb = orb;
        this.adapter = adapter;
        this.next_request_id = 0;
        this.destroyed = false;
        this.holding = true;
        this.clientInvocations = new HashMap();
    }

    public synchronized void hold() { 
        if (destroyed) {
            // Unlike activate, a call after destroy still sets holding, and waiting senders wake
            // only to see destroyed.
            orb.__fatal("calling hold after destroy");
        }
        holding = true;
        notifyAll();
    }

    public synchronized void destroy() { 
        // Repeated calls do nothing, so pending invocations are failed only once.
        if (destroyed)
            return;
        destroyed = true;
        Iterator it = clientInvocations.values().iterator();
        while (it.hasNext()) {
            ClientInvocation inv = (ClientInvocation) it.next();
            inv.setFailureException(new INITIALIZE("ORB destroyed"));
        }
        clientInvocations.clear();
        // Wakes senders blocked in send so they observe destroyed and fail with TRANSIENT.
        notifyAll();
    }

    public synchronized void activate() { 
        if (destroyed)
            orb.__fatal(new INITIALIZE("ORB destroyed"));
        holding = false;
        notifyAll();
    }

    boolean send(ClientInvocation clinv) {
        ServerInvocation sinv = null;
        synchronized (this) {
            // Interrupts are swallowed, so a sender waits until either activate or destroy changes
            // the state.
            while (holding && !destroyed) {
                try {
                    wait();
                } catch (InterruptedException ex) {}
            }
            if (destroyed) {
                clinv.setFailureException(new TRANSIENT());
                // Returns true because the invocation has been completed, with a failure.
                return true;
            }
            SelectedProfile pi = clinv.selectedProfile;
            int request_id = clinv.request_id;
            String operation = clinv.operation;
            InputStream in = (InputStream)clinv.out.create_input_stream();
            ServiceContext[] ctx = clinv.getRequestSCL();
            if (clinv.response_expected) {
                // Registered before the server invocation exists, so the reply callbacks can find
                // it by request id as soon as the servant finishes.
                clientInvocations.put(new Integer(request_id), clinv);
                sinv = adapter.createServerInvocation(this, pi, request_id, 
                        operation, in, ctx);
            } else {
                // One-way requests are completed at once and given a null terminator, so no reply
                // is ever routed back to them.
                clinv.setNoException(null);
                sinv = adapter.createServerInvocation(
                        null, pi, request_id, operation, in, ctx);
            }
        }
        // Runs outside the monitor, so other threads can send, hold or destroy while the servant
        // executes.
        sinv.invoke();
        if (clinv.response_expected) {
            try {
                clinv.waitUntilSent(false);
            } catch (SystemException ex) {
                orb.__fatal(ex);
                return false;
            }
        }
        return true;
    }

    boolean receive(ClientInvocation inv, boolean block) {
        try {
            // On a system exception the entry is dropped and the failure recorded, and true is
            // returned because the invocation is finished.
            return inv.waitUntilCompleted(block);
        } catch (SystemException ex) {
            synchronized (this) {
                clientInvocations.remove(new Integer(inv.request_id));
                inv.setFailureException(ex);
            }
            return true;
        }
    }

    boolean sendReceive(ClientInvocation inv) {
        send(inv);
        return receive(inv, true);
    }

    int getNextRequestID() {
        synchronized (this) {
            // Ids start at 0 and increase by one per call under the lock; after Integer.MAX_VALUE
            // they wrap to negative values.
            return next_request_id++;
        }
    }
    
    private synchronized ClientInvocation getClientInvocation(ServerInvocation inv) {
        return (ClientInvocation)
            clientInvocations.get(new Integer(inv.request_id));
    }
    
    private synchronized ClientInvocation removeClientInvocation(ServerInvocation inv) {
        return (ClientInvocation)
            clientInvocations.remove(new Integer(inv.request_id));
    }
    
    SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
        return adapter.getUsableProfiles(ior, policies);
    }
    
    public void prepareReply(ServerInvocation inv, ServiceContext[] scl) {
        // Service contexts are attached only when present and the client invocation is still
        // registered, which excludes one-way requests and those already failed.
        inv.createOutput(0);
        if (scl.length > 0) {
            ClientInvocation clinv = getClientInvocation(inv);
            if (clinv != null)
                clinv.setReplySCL(scl);
        }
    }

    public synchronized void sendReply(ServerInvocation inv) {
        // Removing the entry makes each request complete at most once; a null result means it was
        // one-way or already failed by destroy or receive.
        ClientInvocation clinv = removeClientInvocation(inv);
        if (clinv != null)
            clinv.setNoException((InputStream) inv.out.create_input_stream());
    }

    public void prepareUserException(ServerInvocation inv, ServiceContext[] scl) {
        // A user exception uses the same output setup as a normal reply; only the completion call
        // differs.
        prepareReply(inv, scl);
    }

    public void sendUserException(ServerInvocation inv) {
        ClientInvocation clinv = removeClientInvocation(inv);
        if (clinv != null)
            clinv.setUserException((InputStream) inv.out.create_input_stream());
    }

    public void systemException(ServerInvocation inv, SystemException ex,
            ServiceContext[] scl) {
        ClientInvocation clinv = removeClientInvocation(inv);
        if (clinv != null) {
            if (scl.length > 0)
                clinv.setReplySCL(scl);
            clinv.setSystemException(ex);
        }
    }

    public void forward(ServerInvocation inv, IOR ior, boolean isPermanent, 
            ServiceContext[] scl) {
        ClientInvocation clinv = removeClientInvocation(inv);
        if (clinv != null) {
            if (scl.length > 0)
                clinv.setReplySCL(scl);
            clinv.setLocationForward(ior, isPermanent);
        }
    }

    protected ORB getORB() {
        return orb;
    }
}
