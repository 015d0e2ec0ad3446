package dk.allavan.corba.core;

/**
 * Client connection over a transport with a socket channel, whose non-blocking reads the
 * transport does through that channel; replies are read as on a threaded connection.
 */
class GIOPNIOClientConnection extends GIOPThreadedClientConnection
{
    GIOPNIOClientConnection(ORB orb, GIOPClient.ConnectionReference reference, Transport transport, long timeout)
    {
        super(orb, reference, transport, timeout);
    }
}
