/*
 * Opens plain TCP connections to one host and port and picks out which IIOP profiles of an IOR
 * point at that same endpoint. The host name is resolved to an address once, in the constructor:
 * connect dials the address, while profile matching and the TRANSIENT message use the name as
 * given. connect(timeout) opens a socket channel, connects, turns on TCP_NODELAY and wraps the
 * socket in an IIOPTransport. On every failure path the socket is closed before null is returned
 * or an exception leaves. equals and hashCode key on the port together with the name or the
 * resolved address.
 */
package dk.allavan.corba.iiop;

import com.obnefen.eas.bootstrap.Logging;

import dk.allavan.corba.core.Connector;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.SelectedProfile;
import dk.allavan.corba.core.Transport;
import dk.allavan.corba.core.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.omg.CORBA.SystemException;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;

/** Connector implementation for plain IIOP, over a socket channel.
 */
public class IIOPConnector extends Connector {

    /**
     * Used only to build the input streams that decode profile bodies in getUsableProfiles.
     */
    private ORB orb;
    private String host;
    private int port;
    /**
     * Resolved from host by the constructor; connect uses this address, not the name.
     */
    private InetAddress address;

    private static Category log = Category.getInstance(IIOPConnector.class.getName());

    public String protocol() {
        return "IIOP";
    }

    public int profileTag() {
        return TAG_INTERNET_IOP.value;
    }

    /**
     * Does nothing.
     */
    public void close() {
    }

    /**
     * Opens a blocking connection. A refused connect becomes TRANSIENT and any other I/O error
     * becomes COMM_FAILURE.
     */
    public Transport connect() {
        // A timeout of 0 makes Socket.connect wait without limit.
        return connect(0);
    }

    /**
     * A timeout of 0 means no timeout; when the timeout passes, null is returned.
     */
    public Transport connect(long timeout) {
        Socket socket = null;
        try {
            SocketChannel chan = SocketChannel.open();
            socket = chan.socket();
            // A channel from SocketChannel.open starts in blocking mode, which its socket adapter
            // needs in order to connect with a timeout. The long timeout is cast to int
            // milliseconds.
            socket.connect(new InetSocketAddress(address, port), (int) timeout);
            // Small GIOP messages are sent at once instead of being held back to be merged with
            // later writes.
            socket.setTcpNoDelay(true);
            if (Logging.isDebugEnabled(log)) log.debug("connected to " + address + ":" + port);
            return new IIOPTransport(socket);
        } catch (SystemException ex) {
            close(socket);
            throw ex;
        } catch (SocketTimeoutException ex) {
            if (Logging.isDebugEnabled(log)) log.debug("timeout connecting to " + address + ":" + port, ex);
            close(socket);
            return null;
        } catch (java.net.ConnectException ex) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect to " + address + ":" + port, ex);
            close(socket);
            // A refused connection is reported with the host name as configured, not the resolved
            // address.
            throw new org.omg.CORBA.TRANSIENT("cannot connect to " + host + ":" + port);
        } catch (IOException ex) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect to " + address + ":" + port, ex);
            close(socket);
            // Util.systemException logs the exception at debug level and returns it, so it is
            // thrown here.
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE(ex.getMessage()));
        }
    }

    /**
     * An error while closing is ignored, so it cannot hide the failure that led to the close.
     */
    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The IIOP profiles naming this connector's host and port.
     */
    public SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
        ArrayList profiles = new ArrayList();
        for (int i = 0; i < ior.profiles.length; i++) {
            TaggedProfile tp = ior.profiles[i];
            if (tp.tag != profileTag()) continue;
            InputStream in = new InputStream(tp, orb);
            // Reads version, host, port and object key. The stream is left just after the key,
            // which is where IIOP 1.1 and later bodies carry their tagged components.
            ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
            if (!host.equals(body.host) || port != (((int) body.port) & 0xffff)) continue;
            SelectedProfile pi = new SelectedProfile();
            // Only IIOP 1.1 and later profile bodies carry tagged components.
            if (body.iiop_version.minor > 0)
                pi.components = TaggedComponentSeqHelper.read(in);
            else
                pi.components = new TaggedComponent[0];
            pi.major = body.iiop_version.major;
            pi.minor = body.iiop_version.minor;
            pi.key = body.object_key;
            // The profile's position in ior.profiles, used later to fetch the raw profile again.
            pi.index = i;
            profiles.add(pi);
        }
        // An IOR with no matching profile gives an empty array, not null.
        SelectedProfile[] result = new SelectedProfile[profiles.size()];
        profiles.toArray(result);
        return result;
    }

    public IIOPConnector(ORB orb, String host, int port) {
        this.orb = orb;
        try {
            // The host is resolved once, at construction; an unknown host fails as COMM_FAILURE.
            this.address = InetAddress.getByName(host);
        } catch (java.net.UnknownHostException ex) {
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE(ex.getMessage()));
        }
        this.host = host;
        this.port = port;
    }

    public int hashCode() {
        // Combines the port with the resolved address, not the host string.
        return port + (address == null ? 0 : address.hashCode());
    }

    /**
     * Same port, and the same host name or address.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IIOPConnector)) return false;
        IIOPConnector conn = (IIOPConnector) other;
        if (port != conn.port) return false;
        return host.equals(conn.host) || address.equals(conn.address);
    }

    public String getHostName() { return host; }

    public int getPort() { return port; }

    public boolean isSSL() {
        return false;
    }
}
