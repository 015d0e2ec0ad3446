package dk.allavan.corba.core;

/**
 * A server-side GIOP connection; it sends the replies of the requests it received.
 */
abstract class GIOPServerConnection implements ServerInvocationTerminator
{
    /**
     * Closes the connection with a CloseConnection message, or half-closes it while requests
     * are still running.
     */
    abstract void sendCloseConnection();
}
