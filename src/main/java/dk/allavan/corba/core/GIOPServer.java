/*
 * Picks the NIO or threaded GIOP acceptor from Acceptor.usesNIO and forwards destroy, hold and
 * activate to it. After destroy, hold and activate throw INTERNAL, and any further destroy does
 * nothing.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.INTERNAL;

final class GIOPServer extends Server
{
    boolean destroyed = false;

    ServerAcceptor giop_acceptor;
    ORB orb;

    GIOPServer(ORB orb, Acceptor acceptor, Adapter adapter)
    {
        if (acceptor.usesNIO())
            giop_acceptor = new GIOPNIOServerAcceptor(orb, acceptor, adapter);
        else
            giop_acceptor = new GIOPThreadedServerAcceptor(orb, acceptor, adapter);
        this.orb = orb;
    }

    void destroy()
    {
        if ( destroyed )
            return;
        // Set before the acceptor is destroyed, so a repeated call returns at once.
        destroyed = true;
        giop_acceptor.destroy();
    }

    void hold()
    {
        if ( destroyed )
            throw new INTERNAL();
        giop_acceptor.hold();
    }

    void activate()
    {
        if ( destroyed )
            throw new INTERNAL();
        giop_acceptor.activate();
    }

    protected ORB getORB(){
        return orb;
    }
}
