package dk.allavan.corba.core;

import java.util.HashSet;
import java.util.Set;

/**
 * Server side of one transport acceptor: keeps the connections it accepted, so that they can be
 * closed together when the acceptor goes away.
 */
abstract class GIOPServerAcceptor implements ServerAcceptor
{
    private final Set connections = new HashSet();

    void registerConnection(GIOPServerConnection connection)
    {
        synchronized (connections) {
            connections.add(connection);
        }
    }

    void unregisterConnection(GIOPServerConnection connection)
    {
        synchronized (connections) {
            connections.remove(connection);
        }
    }

    /**
     * Asks every connection to close: at once when idle, after its running requests otherwise.
     */
    void closeConnections()
    {
        GIOPServerConnection[] all;
        synchronized (connections) {
            all = (GIOPServerConnection[]) connections.toArray(new GIOPServerConnection[connections.size()]);
        }
        for (int i = 0; i < all.length; i++)
            all[i].sendCloseConnection();
    }
}
