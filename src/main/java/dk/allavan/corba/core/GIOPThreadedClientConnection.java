package dk.allavan.corba.core;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * Client connection that reads its replies on the calling thread. Replies to other invocations
 * of the connection met on the way are handed to them.
 */
class GIOPThreadedClientConnection extends GIOPClientConnection
{
    GIOPThreadedClientConnection(ORB orb, GIOPClient.ConnectionReference reference, Transport transport, long timeout)
    {
        super(orb, reference, transport, timeout);
    }

    /**
     * Reads until inv has its reply, or only one message when not blocking; true once inv has
     * it. If the connection fails or is closed first, the failure is thrown, COMPLETED_NO when
     * the server closed the connection before taking the request, so it can be sent again.
     */
    public boolean receive(ClientInvocation inv, boolean block) throws InvocationFailureException
    {
        synchronized (this) {
            while (inv.isExpectingResult()) {
                if (state != STATE_ACTIVE) {
                    SystemException ex = exception;
                    if (ex == null)
                        ex = new COMM_FAILURE("connection closed", 0, CompletionStatus.COMPLETED_MAYBE);
                    throw new InvocationFailureException(ex, ex.completed);
                }
                get_next_response(block);
                if (!block)
                    break;
            }
        }
        return !inv.isExpectingResult();
    }
}
