package dk.allavan.corba.core;

import org.omg.CORBA.SystemException;

/**
 * Server connection over a blocking transport: it waits for each message header on a thread of
 * the ORB's acceptor pool, for at most the server timeout, instead of registering with the
 * selector.
 */
class GIOPThreadedServerConnection extends GIOPNIOServerConnection
{
    GIOPThreadedServerConnection(GIOPServerAcceptor acc, Transport trans)
    {
        super(acc, trans);
        name = "GIOPConnection[threaded] " + transport.toString();
    }

    public void receive()
    {
        orb.__run_acceptor(new Task() {
            public void run() {
                ByteBuffer buf = new ByteBuffer(new byte[12], 0, 12);
                try {
                    transport.receive_timeout(buf, orb.__getIntProperty("server.timeout", 120000));
                } catch (SystemException ex) {
                    readHeader.connectionException(ex);
                    return;
                }
                readHeader.inputAvailable(transport, buf);
            }
        });
    }
}
