package dk.allavan.corba.core;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;
import org.omg.CORBA.SystemException;

/**
 * Server side of one transport acceptor: keeps the connections it accepted, so that they can be
 * closed together when the acceptor goes away.
 */
abstract class GIOPServerAcceptor implements ServerAcceptor
{
    static Category log = Category.getInstance(GIOPServerAcceptor.class);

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
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].sendCloseConnection();
            } catch (SystemException ex) {
                // a connection that cannot be half-closed closes after its running requests
                if (log.isDebugEnabled())
                    log.debug("cannot close " + all[i], ex);
            }
        }
    }
}
