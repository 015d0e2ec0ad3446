/*
 * Opens SSL sockets to one host and port, resolved once in the constructor, and wraps each socket
 * in an SSLIOPTransport. It also picks which IOR profiles can be served over that endpoint.
 * connect() blocks until the socket is open. connect(long) hands the same work to a TimeoutConnect
 * task run through the ORB and waits on it for a bounded time. getUsableProfiles decodes each IIOP
 * 1.1+ profile whose host matches, reads its CSI mechanism list, and keeps each SSL or TLS
 * mechanism that names this connector's port (and, for TLS, host).
 */
package dk.allavan.corba.ssliop;

import com.obnefen.eas.bootstrap.Logging;
import com.obnefen.eas.security.ssl.SSLUtil;

import dk.allavan.corba.IIOPUtil;
import dk.allavan.corba.core.Connector;
import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ORB;
import dk.allavan.corba.core.Policies;
import dk.allavan.corba.core.SelectedProfile;
import dk.allavan.corba.core.Transport;
import dk.allavan.corba.core.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Category;
import org.omg.CORBA.SystemException;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.IOR;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

/** Connector implementation for SSLIOP protocol. 
 * Handles both plain SSL and TLS profiles.
 */
public class SSLIOPConnector extends Connector {

    /**
     * Used to run the timeout connect task and to decode profile data.
     */
    private ORB orb;
    private String host;
    private int port;
    /**
     * Resolved once in the constructor; connections and the fallback in equals use this address
     * rather than the host string.
     */
    private InetAddress address;

    /* ---------- Logging ---------- */

    private static Category log = Category.getInstance(SSLIOPConnector.class.getName());


    /**
     * @see dk.allavan.corba.core.Connector#protocol()
     */
    public String protocol() {
        return "SSLIOP"; 
    }


    /**
     * @see dk.allavan.corba.core.Connector#profileTag()
     */
    public int profileTag() {
        return TAG_INTERNET_IOP.value;
    }


    /**
     * Does nothing.
     */
    public void close() {
    }


    /**
     * Blocking connect with no time limit; connect(long) delegates here when its timeout is 0.
     */
    public Transport connect() {
        SSLSocket socket = null;
        try {
        	// All four requirement flags are passed to SSLUtil.getSocket as null.
        	Boolean require_crypt = null;
        	Boolean require_hash = null;
        	Boolean require_trust_client = null;
        	Boolean require_trust_server = null;
        	
            socket = SSLUtil.getSocket(address, new Integer(port), require_crypt, require_hash, require_trust_client, require_trust_server);
            if (Logging.isDebugEnabled(log)) log.debug("connected to " + address + ":" + port);
        } catch (java.net.ConnectException ex) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect to " + address + ":" +port, ex);
            // A refused connection (ConnectException) becomes TRANSIENT; any other IOException,
            // including SSL setup failures, becomes COMM_FAILURE.
            throw new org.omg.CORBA.TRANSIENT();
        } catch (IOException ex ) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect to " + address + ":" +port, ex);
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE());
        }

        try {
            // Disables Nagle's algorithm so small request messages are sent at once instead of
            // being buffered.
            socket.setTcpNoDelay(true);
            return new SSLIOPTransport(socket);
        } catch (SocketException ex) {
            // No transport owns the socket yet, so it is closed here before the exception is
            // raised; otherwise it would stay open.
            try {
                socket.close();
            } catch (IOException exx) {
                if (Logging.isDebugEnabled(log)) log.debug("failed to close (!)", exx);
            }
            if (Logging.isDebugEnabled(log)) log.debug("failed to setTcpNoDelay for " + socket, ex);
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE());
        } catch (SystemException ex) {
            // A SystemException raised while building the transport also closes the socket, then
            // is rethrown unchanged.
            try {
                socket.close();
            } catch (IOException exx) {
            }
            throw ex;
        }
    }


    /**
     * Runs a blocking SSL connect on an ORB task thread while the caller waits with a time limit.
     * The caller waits in waitForConnect and the task runs in run(). The socket, the error and the
     * timeout flag pass between the two threads, and the handoff is guarded by this object's
     * monitor.
     */
    private static class TimeoutConnect extends dk.allavan.corba.core.Task {
        
        SSLSocket socket;
        IOException ex;
        Thread connectThread;
        /**
         * Set by the waiting thread once it gives up; volatile so the connecting thread sees it
         * without holding the lock.
         */
        volatile boolean timeout;
        final SSLIOPConnector connector;

        TimeoutConnect(SSLIOPConnector connector) {
            this.connector = connector;
        }


        public void run() {
            // If the waiter already timed out before the task started, the connect is skipped
            // entirely.
            if (timeout) return;
            connectThread = Thread.currentThread();
            try {
                socket = SSLUtil.getSocket(connector.address, connector.port);
            } catch (IOException ex) {
                this.ex = ex;
            }
            synchronized(this) {
                // A socket that arrives after the waiter gave up has no owner, so it is closed
                // here; the check and the close happen under the lock that waitForConnect uses to
                // set the flag.
                if (timeout && socket != null) {
                    try {
                        if (Logging.isDebugEnabled(log)) log.debug("late connect " + connector.address + ":" + connector.port + ", closing connection");
                        socket.close();
                    } catch (IOException e) {
                        socket = null;
                    }
                }
                // Wakes the waiter whether the connect succeeded or failed.
                notify();
            }
        }


        /**
         * Returns the socket, rethrows the connect's IOException, or marks a timeout and returns
         * null. The remaining wait is recomputed from start on each pass. For example, with
         * timeout 5000 and 2000 ms already spent, it waits at most 3000 ms.
         */
        SSLSocket waitForConnect(long timeout) throws IOException {
            long start = System.currentTimeMillis();
            while(true) {
                if (socket != null) return socket;
                long now = System.currentTimeMillis();
                long wait = timeout - (now - start);
                synchronized(this) {
                    try {
                        if (wait > 0) wait(wait);
                    } catch (InterruptedException e) {
                        // An interrupt of the waiting thread restarts the loop, which then waits
                        // only for the time still left.
                        continue;
                    }
                    if (socket != null) return socket;
                    else if (ex != null) {
                        throw ex;
                    }

                    /* we must have gotten a timeout, mark it and interrupt the connecting thread */
                    this.timeout = true;
                    // Interrupts the connecting thread so its blocking connect can end early.
                    if (connectThread != null) connectThread.interrupt();
                    return null;
                }
            }
        }

    }


    public Transport connect(long timeout) {
        // A timeout of 0 means no limit and uses the blocking connect.
        if (timeout == 0) return connect();
        SSLSocket socket = null;
        try {
            TimeoutConnect conn = new TimeoutConnect(this);
            orb.__run(conn);
            socket = conn.waitForConnect(timeout);
            // A timeout is reported to the caller as a null transport, not as an exception.
            if (socket == null) return null;
        } catch (java.net.ConnectException ex) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect " + address + ":" + port, ex);
            throw new org.omg.CORBA.TRANSIENT("cannot connect to " + host + ":" + port + "; timeout=" + timeout);
        } catch (IOException ex ) {
            if (Logging.isDebugEnabled(log)) log.debug("failed to connect " + address + ":" + port, ex);
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE("cannot connect (timeout?)"));
        }

        // Same cleanup as in connect(): the socket is closed whenever no transport is created.
        try {
            socket.setTcpNoDelay(true);
            return new SSLIOPTransport(socket);
        } catch (SocketException ex) {
            try {
                socket.close();
            } catch (IOException exx) {
            }
            if (Logging.isDebugEnabled(log)) log.debug("failed setTcpNoDelay " + address + ":" + port, ex);
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE("setTcpNoDelay failed"));
        } catch (SystemException ex) {
            try {
                socket.close();
            } catch (IOException exx) {
            }
            throw ex;
        }
    }


    /**
     * @see dk.allavan.corba.core.Connector#getUsableProfiles(org.omg.IOP.IOR, dk.allavan.corba.core.Policies)
     */
    public SelectedProfile[] getUsableProfiles(IOR ior, Policies policies) {
        // A single IOR can yield several entries, one for each matching mechanism in each profile.
        ArrayList profiles = new ArrayList();
        for(int i=0; i<ior.profiles.length; i++) {
            process(ior.profiles[i], profiles, i);
        }
        SelectedProfile[] result = new SelectedProfile[profiles.size()];
        profiles.toArray(result);
        return result;
    }


    void process(TaggedProfile tp, ArrayList profiles, int idx) {
        // Profiles that are not IIOP are ignored.
        if (tp.tag != TAG_INTERNET_IOP.value) return;

        InputStream in = new InputStream(tp, orb);
        ProfileBody_1_0 body = ProfileBody_1_0Helper.read(in);
        if (!sameHost(body.host)) return;

        // Only IIOP 1.x with minor 1 or above has a component list; for example 1.0 and 2.0
        // profiles contribute nothing, while 1.2 does.
        if (body.iiop_version.minor >= 1 && body.iiop_version.major == 1) {
            TaggedComponent[] list = TaggedComponentSeqHelper.read(in);
            processComponentList(body, list, profiles, idx);
        } 
    }


    void processComponentList(ProfileBody_1_0 body, TaggedComponent[] list, ArrayList profiles, int idx) {
        
        for (int k=0; k<list.length; k++) {
            
            // Only the CSI security mechanism list component is examined; all other components are
            // skipped.
            if (list[k].tag != TAG_CSI_SEC_MECH_LIST.value) continue;

            CompoundSecMechList mech_list =
                CompoundSecMechListHelper.read(new InputStream(list[k], null));

            if (mech_list != null) {

                for (int i = 0; i < mech_list.mechanism_list.length; ++i) {
                
                    CompoundSecMech mech = mech_list.mechanism_list[i];
                
                    // An SSL transport has only a port, so the host was already checked against
                    // the profile host above.
                    if (mech.transport_mech.tag == TAG_SSL_SEC_TRANS.value) {
                    
                        SSL ssl = IIOPUtil.unmarshalSSL(orb, mech.transport_mech);
                        int body_port = us2i(ssl.port);
                        if(port == body_port ) {
                            SelectedProfile pi = new SelectedProfile();
                            if (Logging.isDebugEnabled(log)) log.debug("found usable SSL profile");
                            // The entire component list of the profile is kept with each
                            // selection, along with the profile's position in the IOR.
                            pi.components = list;
                            pi.major = body.iiop_version.major;
                            pi.minor = body.iiop_version.minor;
                            pi.key = body.object_key;
                            pi.index = idx;
                            pi.mechanism = mech;
                            profiles.add(pi);
                        }
                    }
                    else if (mech.transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
                    
                        TLS_SEC_TRANS tls = IIOPUtil.unmarshalTLS(orb, mech.transport_mech);
                    
                        boolean ok = false;
                        // A TLS mechanism is usable if any one of its addresses matches both this
                        // port and this host name exactly.
                        for (int h = 0; h < tls.addresses.length; ++h) {
                            TransportAddress addr = tls.addresses[h];
                            if (us2i(addr.port) == port && sameHost(addr.host_name)) {
                                ok = true;
                                break;
                            }
                        }
                    
                        if (ok) {
                            SelectedProfile pi = new SelectedProfile();
                            pi.components = list;
                            pi.major = body.iiop_version.major;
                            pi.minor = body.iiop_version.minor;
                            pi.key = body.object_key;
                            pi.index = idx;
                            pi.mechanism = mech;
                            if (Logging.isDebugEnabled(log)) log.debug("found usable TLS profile");
                            profiles.add(pi);
                        }
                    }

                }
            }
        }
    }


    /**
     * Case-sensitive string comparison of host names with no address resolution.
     */
    private boolean sameHost(String otherHost) {
        if (host.equals(otherHost)) {
            return true;
        }
        return false;
    }


    /**
     * Constructor.
     * The protocol is internally fixed to SSLIOP.
     */
    public SSLIOPConnector(ORB orb, String host, int port) {
        // The host is resolved immediately; an unknown host fails construction with COMM_FAILURE
        // carrying the resolver's message.
        this.orb = orb;
        try {
            this.address = InetAddress.getByName(host);
        } catch (java.net.UnknownHostException ex) {
            throw Util.systemException(new org.omg.CORBA.COMM_FAILURE(ex.getMessage()));
        }
        this.host = host;
        this.port = port;
    }


    public int hashCode() {
        // Uses the resolved address rather than the host name, so connectors that equals treats as
        // equal through the address fallback also get the same hash.
        return port + (address == null ? 0 : address.hashCode());
    }


    public boolean equals(Object other) {

        if (this == other) return true;
        if (!(other instanceof SSLIOPConnector)) return false;
        
        SSLIOPConnector conn = (SSLIOPConnector)other;
        if (port != conn.port) return false;
       
        // Connectors with different host strings are still equal when their ports match and both
        // names resolved to the same address.
        if (!host.equals(conn.host)) {
            if (!address.equals(conn.address)) {
                return false;
            }
        }

        return true;
    }

    /**
     * CORBA ports travel as signed shorts; masking with 0xffff restores the unsigned value, for
     * example -15536 becomes 50000.
     */
    private int us2i(short value) {
        return ((int) value) & 0xffff;
    }


    /**
     * Returns the host name part of the address.
     */
    public String getHostName() { return host; }


    /**
     * Return the port number used.
     */
    public int getPort() { return port; }


    /**
     * @see dk.allavan.corba.core.Connector#isSSL()
     */
    public boolean isSSL() {
        return true;
    }

}
