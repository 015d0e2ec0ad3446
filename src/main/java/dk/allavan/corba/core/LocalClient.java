/*
 * Acts as an in-process client connection that forwards sending, receiving and request numbering
 * to a LocalServer, with no socket. Each invocation gets a fresh stream backed by a 128-byte
 * buffer, and the client itself is returned as the connection. It counts as closed once its server
 * is destroyed. Two clients are equal when their servers are equal. It reports port 0 and always
 * counts as local, connected and secure.
 */
package dk.allavan.corba.core;

import org.omg.IOP.IOR;

class LocalClient extends Client implements ClientConnection {
    LocalServer server;

    LocalClient(ORB orb, LocalServer server) {
        // Uses the default converter, since local requests never cross a GIOP connection with
        // negotiated code sets.
        super(orb, CharConverter.getDefaultConverter() );
        this.server = server;
    }

    public boolean isClosed() {
        return server.destroyed;
    }

    int getNextRequestID() {
        return server.getNextRequestID();
    }

    ClientConnection startClientInvocation(ClientInvocation invocation,
            OutputStreamHolder outHolder)
    {
        // The buffer starts empty at position 0, and the null third argument is passed straight to
        // the OutputStream constructor.
        outHolder.value = new OutputStream(new ByteBuffer(new byte[128], 0, 0), orb, null);
        return this;
    }

    SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
        return server.getUsableProfiles(ior, policies);
    }

    public boolean send(ClientInvocation inv) {
        return server.send(inv);
    }

    public boolean receive(ClientInvocation inv, boolean block) {
        return server.receive(inv, block);
    }

    public boolean sendReceive(ClientInvocation inv) {
        return server.sendReceive(inv);
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof LocalClient))
            return false;

        LocalClient c = (LocalClient) other;
        return server.equals(c.server);
    }

    /**
     * Nothing to release: the server's lifetime is controlled by hold, activate and destroy on
     * LocalServer.
     */
    public void close() {
    }

    public String getHostName() {
        return com.obnefen.eas.util.Util.getLocalHost();
    }

    public int getPort() {
        return 0;
    }

    public boolean isLocal() {
        return true;
    }

    public boolean isConnected() {
        return true;
    }

    public boolean isSecure() {
        return true;
    }
}
