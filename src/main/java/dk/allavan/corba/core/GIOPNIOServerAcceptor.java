/*
 * Accepts incoming transports through the shared ConnectionSelector and gives each one to a new
 * GIOPNIOServerConnection, gated by a volatile state of holding (0), active (1) or closed (4).
 * activate moves from holding to active and registers connectionAcceptorJob with the selector,
 * which then calls connectionAvailable for each new transport. setState wakes threads blocked in
 * waitWhileState, so held requests go on when the state changes and fail with INTERNAL once it is
 * closed. destroy marks the acceptor closed and then issues a self-connect on the transport
 * acceptor.
 */
package dk.allavan.corba.core;

import java.io.IOException;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

class GIOPNIOServerAcceptor extends GIOPServerAcceptor
{

    /**
     * These do nothing, so this acceptor keeps no count of active invocations, though each
     * connection still calls them around every invocation.
     */
    public void incrementActiveInvocations() {}
    public void decrementActiveInvocations() {}

    ORB orb;
    Acceptor transport_acceptor;
    Adapter adapter;
    // 0 = holding, 1 = active, 4 = closed
    private volatile int state;

    GIOPNIOServerAcceptor(ORB orb, Acceptor t_acceptor, Adapter adapter)
    {
        this.orb = orb;
        this.transport_acceptor = t_acceptor;
        this.adapter = adapter;
        // Starts in holding, so nothing is accepted until activate registers the accept job.
        this.state = 0;
    }

    public ORB getORB() { return orb; }
    public int getState() { return state; }
    public Adapter getAdapter() { return adapter; }

    public void waitWhileState(int s)
    {

        // The unlocked check skips the monitor when the state already differs; the loop re-checks
        // under the lock because wait can return on any setState, a spurious wakeup or an
        // interrupt.
        if (state == s && state != 4)
            //optimization, then wait
            synchronized(this)
            {
                while (state == s && state != 4) try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    //just continue
                }
            }

        // Returns normally for any new state other than 4, but throws whenever the acceptor is
        // closed, including when it was already closed on entry.
        if (state == 4)
            throw new INTERNAL("connection closed");

    }

    void setState(int state)
    {
        // Skips the lock and notification when nothing changes; the write and notifyAll are done
        // under the monitor so waiters in waitWhileState see the new value.
        if (this.state != state)
            synchronized(this)
            {
                this.state = state;
                notifyAll();
            }
    }

    public void destroy()
    {
        if (state == 4) return;

        switch(state)
        {
            case 0:
            case 1:
                setState(4);
                break;
        }

        boolean did_connect=false;

        try
        {
            // The self-connect is issued only once the state is 4, so any accept that reaches
            // connectionAvailable afterwards takes its closing branch; a failure here is only
            // logged.
            if (state == 4)
            {
                if (log.isDebugEnabled())
                    log.debug("destroying ServerAcceptor...");

                transport_acceptor.connect();
                did_connect=true;
            }
            else
                if (log.isDebugEnabled())
                    log.debug("connect not issued, state = "+state);
        }
        catch (Exception ex)
        {
            if (log.isDebugEnabled())
                log.debug("error in self-connect", ex);
        }
        finally
        {
            if (log.isDebugEnabled())
                log.debug("end of destroy; did_connect = "+did_connect);
        }
    }

    // switches into holding state
    public synchronized void hold()
    {
        // Only an active acceptor is moved to holding; holding or closed stay as they are.
        if (state == 1)
            setState(0);

        notify();
    }

    // switches into active state
    public synchronized void activate()
    {
        // Only moves from holding, so a closed acceptor is never reactivated and a second activate
        // does not register a second accept job.
        if (state == 0)
        {
            setState(1);
            try {
                // If registration fails the IOException is wrapped in INTERNAL with its cause, and
                // the state has already been set to 1.
                ConnectionSelector.get().accept(transport_acceptor,0,connectionAcceptorJob);
            } catch (IOException ex) {
                SystemException exx= new INTERNAL("cannot initiate acceptor job");
                exx.initCause(ex);
                throw exx;
            }
        }
    }

    void close()
    {
        // Registered connections are closed before the listening transport itself.
        closeConnections();
        transport_acceptor.close();

    }

    ConnectionHandler connectionAcceptorJob = new AcceptConnection();

    class AcceptConnection implements ConnectionHandler
    {

        public void outputDone(Transport trans, ByteBuffer buf)
        {
        }

        public void inputAvailable(Transport transport, ByteBuffer buf)
        {
        }

        public void connectionException(SystemException ex)
        {
        }

        /**
         * Closed: closes everything and returns false; active: serves the transport and returns
         * true; holding: serves it but returns false.
         */
        public boolean connectionAvailable(Transport transport)
        {
            if (GIOPNIOServerAcceptor.this.state == 4)
            {
                try
                {
                    GIOPNIOServerAcceptor.this.close();
                }
                catch (SystemException ex) {}
                return false;
            }

            if (GIOPNIOServerAcceptor.this.state == 1)
            {

                // run only queues a header read with the selector, so this returns without waiting
                // for any request.
                GIOPNIOServerConnection g = new GIOPNIOServerConnection(GIOPNIOServerAcceptor.this,transport);
                g.run();
                return true;

            }
            if (GIOPNIOServerAcceptor.this.state == 0)
            {
                // Its requests wait until activate, which also starts accepting again.
                new GIOPNIOServerConnection(GIOPNIOServerAcceptor.this,transport).run();
            }
            return false;
        }
    }

    static Category log = Category.getInstance(GIOPNIOServerAcceptor.class);


}
