/*
 * Client-side GIOP endpoint that gives each calling thread its own connection and starts request
 * messages on it. getConnection looks up the thread's ConnectionReference and opens a transport
 * through the connector when the slot is empty or its connection is closed. It picks a threaded or
 * NIO-based connection depending on whether the transport exposes a channel. startClientInvocation
 * obtains that connection, adds service contexts and writes the request header into a fresh output
 * stream; a system failure is recorded on the invocation instead of being thrown. Request ids come
 * from one synchronized counter shared by all threads.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;

class GIOPClient extends Client {

    // monitor(this)
    int nextRequestID = 0;
    /**
     * Mutable holder shared between a thread's slot and the connection stored in it, so the
     * connection can clear itself out of the slot with set(null) when it fails or closes.
     */
    static class ConnectionReference {
	GIOPClientConnection value;
	void set(GIOPClientConnection val) {
	    value = val;
	}
	GIOPClientConnection get() {
	    return value;
	}
    }

    ServiceContext codeset_context;

    Connector connector;
    /**
     * Per-thread ConnectionReference, so each thread looks up only its own connection.
     */
    ThreadLocal connection;

    /**
     * When set, getConnection refuses every call with INITIALIZE.
     */
    boolean destroyed;

    /**
     * Counts toward this client's identity in equals and hashCode.
     */
    long active_connection_timeout;

    GIOPClient(ORB orb, Connector connector, 
	       CharConverter converter,
	       long connection_timeout) {
	super(orb, converter);
	this.connector = connector;
	this.active_connection_timeout = connection_timeout;
	// one connection reference per thread
	this.connection = new ThreadLocal() {
		public Object initialValue() {
		    return new ConnectionReference();
		}
	    };
    }

    /**
     * Post-increment under the object monitor gives concurrent callers distinct ids: 0, then 1,
     * and so on; past Integer.MAX_VALUE the value wraps negative.
     */
    synchronized int getNextRequestID() {
	return nextRequestID ++;
    }

    /**
     * Returns the thread's connection and replaces it only when create is true and it is missing
     * or closed. With create false the result may be null or closed. A non-negative timeout uses
     * the timed connect, where a null transport becomes NO_RESPONSE; a negative one uses the
     * untimed connect.
     */
    GIOPClientConnection getConnection(boolean create, long timeout) {
	if (destroyed) {
	    throw new INITIALIZE();
	}

	ConnectionReference reference = (ConnectionReference) connection.get();
	GIOPClientConnection conn = reference.get();

	if ((conn == null || conn.isClosed()) && create) {
	    Transport transport;
	    if (timeout >= 0) {
		transport = connector.connect(timeout);
		if (transport == null) {
		    throw new NO_RESPONSE();
		}
	    } else {
		transport = connector.connect();
	    }

	    // A transport without a channel gets the thread-based connection; one with a channel gets
	    // the NIO-based one.
	    if (transport.getChannel() == null) {
		conn = new GIOPThreadedClientConnection(orb, reference, 
							transport,
							timeout);
	    } else {
		conn = new GIOPNIOClientConnection(orb, reference, 
						   transport,
						   timeout);
	    }
	    // Storing it in the shared reference lets later calls on this thread reuse the connection.
	    reference.set(conn);
	}
	return conn;
    }

    ClientConnection startClientInvocation(ClientInvocation inv, 
					   OutputStreamHolder outHolder) {
	GIOPClientConnection conn = null;
	SelectedProfile pi = inv.selectedProfile;

	try {
	    conn = getConnection(true, inv.policies.getConnectTimeout());
	    if (conn.isClosed()) {
		ORB.log.error("getConnection gave a closed connection");
	    }
	    inv.addToRequestSCL(orb.__get_code_set_context());
	    // The calling context runtime is added only before the first message on this connection,
	    // and only when the profile's major or minor version is nonzero.
	    if (!conn.messageSent() && (pi.major > 0 || pi.minor > 0)) {
		ServiceContext rt_ctx = getCallingContextRuntime();
		if (rt_ctx != null) {
		    inv.addToRequestSCL(rt_ctx);
		}
	    }

	    byte[] data = new byte[128];
	    // The stream starts after the first 12 bytes; prepareForSending later resets the offset to
	    // 0 and writes the message header there.
	    ByteBuffer buf = new ByteBuffer(data, 12, 0);
	    outHolder.value = new OutputStream(buf, orb, getCharConverter(pi));

	    GIOPMessageWriter writer = new GIOPMessageWriter(orb, outHolder.value, pi);
	    writer.writeRequestHeader(inv.request_id, inv.operation,
				      inv.response_expected,
				      inv.getRequestSCL());
	} catch (SystemException ex) {
	    // Null tells the caller that no connection is available; the cause is kept on the
	    // invocation.
	    inv.setFailureException(ex);
	    return null;
	}
	return conn;
    }

    /**
     * The profile is ignored; every profile gets the converter given at construction.
     */
    CharConverter getCharConverter(SelectedProfile pi) {
	return this.converter;
    }

    SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
	return connector.getUsableProfiles(ior, policies);
    }

    /**
     * Uses the same three fields as equals; the timeout is truncated to int.
     */
    public int hashCode() {
	return 
	    ((connector == null) ? 0 : connector.hashCode()) + 
	    ((converter == null) ? 0 : converter.hashCode()) +
	    (int) active_connection_timeout;
    }

    public boolean equals(Object other) {
	if (!(other instanceof GIOPClient)) {
	    return false;
	}
	GIOPClient c = (GIOPClient) other;
	if (!connector.equals(c.connector)) {
	    return false;
	}
	if (!converter.equals(c.converter)) {
	    return false;
	}
	if (active_connection_timeout != c.active_connection_timeout) {
	    return false;
	}
	return true;
    }

    public String getHostName() {
	return connector.getHostName();
    }

    public int getPort() {
	return connector.getPort();
    }

    public boolean isLocal() {
	return false;
    }

    public boolean isConnected() {
	// With create false no connection is opened, and the timeout argument has no effect.
	GIOPClientConnection conn = getConnection(false, 1);
	if (conn == null || conn.isClosed()) {
	    return false;
	}
	return true;
    }

    public boolean isSecure() {
	return connector.isSSL();
    }

    public String toString() {
	// Shows the calling thread's reference object, not a connection shared across threads.
	return new StringBuffer("GIOPClient::").append(connection.get()).toString();
    }

}
