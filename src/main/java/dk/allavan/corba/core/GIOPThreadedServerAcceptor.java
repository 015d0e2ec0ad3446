/*
 * Runs a blocking accept loop over one transport acceptor. The first activate moves the acceptor
 * from holding to active and starts the loop once on the ORB's acceptor pool. Each accepted
 * transport goes to a new GIOPThreadedServerConnection, which reads on its own pool task. The
 * volatile state is shared by the loop, hold, activate, destroy and waitWhileState, and setState
 * wakes the waiters. destroy marks the acceptor closed before closing its connections and the
 * listening socket, so the loop ends instead of logging the failed accept.
 */
package dk.allavan.corba.core;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

/**
 * Server acceptor for transports without a selectable channel (SSLIOP): one thread of the ORB's
 * acceptor pool accepts in a blocking loop, and each connection reads on such a thread too.
 */
class GIOPThreadedServerAcceptor extends GIOPServerAcceptor
{
    static Category log = Category.getInstance(GIOPThreadedServerAcceptor.class);

    ORB orb;
    Acceptor transport_acceptor;
    Adapter adapter;
    private volatile int state = STATE_HOLDING;
    /**
     * Set once the loop has started, so that hold followed by activate does not start a second
     * loop.
     */
    private boolean accepting;

    GIOPThreadedServerAcceptor(ORB orb, Acceptor t_acceptor, Adapter adapter)
    {
        this.orb = orb;
        this.transport_acceptor = t_acceptor;
        this.adapter = adapter;
    }

    public void incrementActiveInvocations() {}
    public void decrementActiveInvocations() {}

    public ORB getORB() { return orb; }
    public int getState() { return state; }
    public Adapter getAdapter() { return adapter; }

    public synchronized void waitWhileState(int s)
    {
        // Returns once the state differs from s, or throws INTERNAL once the acceptor is closed,
        // even when s is STATE_CLOSED itself.
        while (state == s && state != STATE_CLOSED) {
            try {
                wait();
            } catch (InterruptedException e) {
                // just continue
            }
        }
        if (state == STATE_CLOSED)
            throw new INTERNAL("connection closed");
    }

    private synchronized void setState(int s)
    {
        state = s;
        notifyAll();
    }

    /**
     * Closing the listening socket ends the blocking accept of the accept loop.
     */
    public void destroy()
    {
        if (state == STATE_CLOSED)
            return;
        setState(STATE_CLOSED);
        closeConnections();
        transport_acceptor.close();
    }

    public synchronized void hold()
    {
        if (state == STATE_ACTIVE)
            setState(STATE_HOLDING);
    }

    /**
     * The accept loop is started by the first activation.
     */
    public synchronized void activate()
    {
        if (state != STATE_HOLDING)
            return;
        setState(STATE_ACTIVE);
        if (!accepting) {
            accepting = true;
            orb.__run_acceptor(new Task() {
                public void run() {
                    acceptLoop();
                }
            });
        }
    }

    void acceptLoop()
    {
        while (state != STATE_CLOSED) {
            Transport transport;
            try {
                transport = transport_acceptor.accept(true);
            } catch (SystemException ex) {
                // A failure after destroy comes from the closed socket; any other failure is
                // logged and accepting goes on.
                if (state == STATE_CLOSED)
                    return;
                log.error("accept failed on " + transport_acceptor, ex);
                continue;
            }
            // A connection accepted while destroy ran is closed instead of served.
            if (state == STATE_CLOSED) {
                transport.close();
                return;
            }
            new GIOPThreadedServerConnection(this, transport).receive();
        }
    }
}
