package dk.allavan.corba.core;

/**
 * An object implementing this class should be able to become its own Invocation
 * so that it can be queued i a Monitor (but not synchronized on before its
 * client-side invocation is initialized).
 */
interface ClientConnection
{
	/**
	 * Send the given request to the server.
	 * 
	 * @param invocation  the invocation object
	 * @return            true if the request was sent on this connection
	 */
	boolean send(ClientInvocation invocation) throws InvocationFailureException;

	/**
	 * Wait for a receiving a corresponding response from the server.
	 * 
	 * @param invocation the invocation object
	 * @param systemExceptionPending whether a system exception is pending
	 * @return           true if client.isLocal() could be used effectively used for getting stream
	 */
	boolean receive(ClientInvocation invocation, boolean systemExceptionPending) throws InvocationFailureException;

	/**
	 * Execute an atomic send and wait for response.
	 * 
	 * @param invocation the invocation object
	 * @return       true if client.isLocal could be used effectively for getting stream
	 */
	boolean sendReceive(ClientInvocation invocation) throws InvocationFailureException;

    /**
     * True once this connection is closed; callers can check this before choosing it for send or
     * sendReceive.
     */
    public boolean isClosed();
}
