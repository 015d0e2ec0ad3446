/*
 * Listens for IIOP connections on a server socket opened through a NIO ServerSocketChannel, and
 * wraps each accepted or outgoing socket in an IIOPTransport with TCP_NODELAY set. The constructor
 * binds the socket and records the host string and the port actually bound. add_profiles,
 * get_local_profiles and debug_local_profiles then use that same host and port to publish or
 * recognise IIOP profiles in IORs. accept switches between waiting and polling by changing the
 * socket timeout, and isBlocking remembers the current mode so the timeout is only reset when the
 * requested mode changes. close releases the socket and sets it to null, after which getChannel
 * returns null.
 */
package dk.allavan.corba.iiop;

import com.obnefen.eas.bootstrap.Logging;

import dk.allavan.corba.core.Acceptor;
import dk.allavan.corba.core.ByteBuffer;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.OutputStream;
import dk.allavan.corba.core.SelectedProfile;
import dk.allavan.corba.core.Transport;
import dk.allavan.corba.core.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IIOP.Version;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;

/**
 * Main handler for client connections.
 */
public class IIOPAcceptor extends Acceptor {
    /**
     * Whether or not the socket is blocking.
     */
    private boolean isBlocking;

    /**
     * The server socket.
     */
    private ServerSocket socket;

    /**
     * The host where we are accepting.
     */
    private InetAddress localAddress;

    /**
     * The host where we are accepting as a String.
     */
    private String localHost;

    /**
     * The port we are accepting on.
     */
    private int localPort;

    private static Category log = Category.getInstance(IIOPAcceptor.class.getName());

    /**
     * Protocol name.
     */
    public String protocol() {
        return "IIOP";
    }

    /**
     * IIOP profile tag.
     */
    public int profileTag() {
        return TAG_INTERNET_IOP.value;
    }

    /**
     * Close connection for incoming messages.
     */
    public void close() {
        // The debug trace carries a stack trace showing who closed the acceptor. An IOException
        // from close is ignored, and the finally block clears the field even when close fails.
        if (Logging.isDebugEnabled(log))
            log.debug("close ServerSocket: " + localAddress + ":"
                    + localPort, new Exception("trace"));
        try {
            socket.close();
        } catch (IOException x) {
        } finally {
            socket = null;
        }
    }

    /**
     * The server socket was created from a ServerSocketChannel, so getChannel returns that channel
     * while the socket is open.
     */
    protected SelectableChannel getChannel() {
        if (socket == null)
            return null;
        else
            return socket.getChannel();
    }

    /**
     * Accept one incoming connection.
     */
    public synchronized Transport accept(boolean wait) {
        Socket accepted = null;
        try {
            // A timeout of 0 makes accept wait without limit. A timeout of 1 ms makes accept throw
            // an InterruptedIOException almost at once when no client is waiting.
            if (wait != isBlocking) {
                if (wait)
                    socket.setSoTimeout(0);
                else
                    socket.setSoTimeout(1);
                isBlocking = wait;
            }
            accepted = socket.accept();
        } catch (InterruptedIOException exc) {
            // A polling call that finds no client returns null. In waiting mode the same exception
            // is reported as COMM_FAILURE.
            if (!wait)
                return null;
            else
                throw Util.systemException(new COMM_FAILURE());
        } catch (IOException exc) {
            throw Util.systemException(new COMM_FAILURE());
        }
        try {
            // If TCP_NODELAY cannot be set, the accepted socket is closed before COMM_FAILURE is
            // thrown, so the connection does not stay open.
            accepted.setTcpNoDelay(true);
        } catch (SocketException e) {
            try {
                accepted.close();
            } catch (IOException es) {
            }
            throw new COMM_FAILURE();
        }
        // If building the transport throws a CORBA SystemException, the raw socket is closed and
        // the same exception is rethrown.
        try {
            return new IIOPTransport(accepted);
        } catch (SystemException ex) {
            if (Logging.isDebugEnabled(log))
                log.debug("close Socket: " + Util.socketName(accepted), ex);
            try {
                accepted.close();
            } catch (IOException es) {
            }
            throw ex;
        }
    }

    /**
     * Make a client connection.
     */
    public Transport connect() {
        Socket connected = null;
        try {
            // Connects to this acceptor's own host and port with a blocking SocketChannel.open.
            // Both failure paths close any socket already obtained. An IOException becomes a
            // COMM_FAILURE carrying its message.
            SocketChannel chan = SocketChannel.open(new InetSocketAddress(localHost, localPort));
            connected = chan.socket();
            connected.setTcpNoDelay(true);
            return new IIOPTransport(connected);
        } catch (SystemException ex) {
            if (connected != null)
                try {
                    connected.close();
                } catch (IOException e) {
                }
            throw ex;
        } catch (IOException exc) {
            if (connected != null)
                try {
                    connected.close();
                } catch (IOException e) {
                }
            throw Util.systemException(new COMM_FAILURE(exc.getMessage()));
        }
    }

    /**
     * Add an IIOP profile entry to an IOR.
     */
    public void add_profiles(SelectedProfile pi, IORHolder ior) {
        // IIOP 1.0 is refused because the body is always written in the 1.1 layout, which includes
        // tagged components. A localPort of 0 means no port was bound.
        if (pi.major == 1 && pi.minor == 0)
            throw new NO_IMPLEMENT("IIOP 1.0");
        if (localPort == 0)
            throw new INTERNAL("no port");
        Version version = new Version((byte) pi.major, (byte) pi.minor);
        // The port is narrowed to a short but keeps its 16 bits. For example, 40000 is written as
        // -25536 and us2i turns it back into 40000 when profiles are read.
        ProfileBody_1_1 pb = new ProfileBody_1_1(version, localHost, (short) localPort, pi.key, pi.components);
        OutputStream buf = new OutputStream();
        // The profile data is an encapsulation: the endian flag comes first, then the body. The
        // resulting bytes become a new TaggedProfile appended to the IOR's existing profiles.
        buf.__writeEndian();
        ProfileBody_1_1Helper.write(buf, pb);
        TaggedProfile profile = new TaggedProfile(profileTag(), buf.__getByteArray());
        ior.value.profiles = (TaggedProfile[]) Util.addArrayElement(ior.value.profiles, profile);
    }

    /**
     * Create an acceptor and start listening for incoming connections.
     *
     * @param orb     The owning ORB.
     * @param host    The host to accept on.
     * @param port    The port to accept on.
     * @param backlog The listen backlog; 0 means 50.
     */
    public IIOPAcceptor(ORB orb, String host, int port, int backlog) {
        super(orb);
        this.localHost = host;
        // With no host, or when accepting on any interface, localAddress stays null so the bind
        // uses the wildcard address, and profiles advertise the local host name. Otherwise the
        // given host string is kept as localHost and is resolved for the bind.
        if (host == null || com.obnefen.eas.util.Util.acceptOnAnyInterface()) {
            this.localHost = com.obnefen.eas.util.Util.getLocalHost();
            this.localAddress = null;
        } else {
            try {
                localAddress = InetAddress.getByName(host);
            } catch (UnknownHostException x) {
                throw Util.systemException(new COMM_FAILURE("unknown host: " + host));
            }
        }
        // Only 0 is replaced; any other backlog value goes to bind unchanged.
        if (backlog == 0)
            backlog = 50;
        try {
            ServerSocketChannel ssc = ServerSocketChannel.open();
            socket = ssc.socket();
            socket.bind(new InetSocketAddress(localAddress,
                    port), backlog);
            // When the requested port is 0 the system picks one, so the real port must be read
            // back here for use in profiles and by connect.
            localPort = socket.getLocalPort();
            socket.setSoTimeout(0);
            isBlocking = true;
        } catch (IOException exc) {
            // On a bind failure the error is logged, the half-opened socket is closed, a hint is
            // printed to standard error, and COMM_FAILURE is thrown.
            log.error("cannot accept on " + localAddress + ":" + port, exc);
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                }
            System.err.print("Unable to accept on ");
            if (localAddress != null) {
                System.err.print(localAddress + ":" + port);
            } else {
                System.err.print("port " + port);
            }
            System.err.println(". Check if address:port is already in use");
            throw Util.systemException(new COMM_FAILURE(exc.getMessage()));
        }
    }

    /**
     * Search through an IOR to find IIOP profile to our port.
     */
    public SelectedProfile[] get_local_profiles(IOR ior) {
        ArrayList profiles = new ArrayList();
        // Each profile with the IIOP tag is decoded with the 1.0 body helper, which reads the
        // fields common to every version. When the minor version is above 0, the tagged components
        // that follow are read from the same stream. pi.index records the profile's position in
        // the IOR.
        for (int i = 0; i < ior.profiles.length; i++) {
            TaggedProfile profile = ior.profiles[i];
            if (profile.tag != profileTag())
                continue;
            byte[] data = profile.profile_data;
            ByteBuffer buf = new ByteBuffer(data, 0, data.length);
            InputStream input = new InputStream(buf, null, false);
            input.__readEndian();
            ProfileBody_1_0 body = ProfileBody_1_0Helper.read(input);
            int body_port = us2i(body.port);
            // A profile is selected only when its port equals the bound port and its host string
            // exactly equals localHost. A host name will therefore not match the same machine's
            // numeric address.
            if (localPort != body_port || !sameHost(body.host))
                continue;
            SelectedProfile pi = new SelectedProfile();
            if (body.iiop_version.minor > 0)
                pi.components = TaggedComponentSeqHelper.read(input);
            else
                pi.components = new TaggedComponent[0];
            pi.major = body.iiop_version.major;
            pi.minor = body.iiop_version.minor;
            pi.key = body.object_key;
            pi.index = i;
            profiles.add(pi);
        }
        SelectedProfile[] result = new SelectedProfile[profiles.size()];
        profiles.toArray(result);
        return result;
    }

    /**
     * Logs which IIOP profiles of an IOR match our host and port.
     */
    public void debug_local_profiles(Category log, IOR ior) {
        // Decodes profiles the same way as get_local_profiles, but only logs each profile's tag,
        // host, port and whether it matches; it builds no result.
        log.debug("debug_local_profiles localHost=" + localHost + "; port=" + localPort);
        for (int i = 0; i < ior.profiles.length; i++) {
            TaggedProfile profile = ior.profiles[i];
            log.debug("profile[" + i + "]; tag=" + profile.tag);
            if (profile.tag != profileTag())
                continue;
            byte[] data = profile.profile_data;
            ByteBuffer buf = new ByteBuffer(data, 0, data.length);
            InputStream input = new InputStream(buf, null, false);
            input.__readEndian();
            ProfileBody_1_0 body = ProfileBody_1_0Helper.read(input);
            int body_port = us2i(body.port);
            log.debug("profile[" + i + "]; host=" + body.host + "; port=" + body_port);
            if (localPort != body_port || !sameHost(body.host)) {
                log.debug("not same");
                continue;
            }
            log.debug("*** same");
        }
    }

    private boolean sameHost(String otherHost) {
        if (localHost.equals(otherHost))
            return true;
        return false;
    }

    public String toString() {
        return "acceptor " + localHost + ":" + localPort;
    }

    /**
     * Reads the 16-bit port as unsigned, giving 0 to 65535. For example, (short) -1 becomes 65535.
     */
    private int us2i(short x) {
        return (int) x & 0xffff;
    }

    /**
     * Indicates whether this transport uses plain Java NIO.
     *
     * @return true if this transport uses Java NIO.
     */
    public boolean usesNIO() {
        return true;
    }

}
