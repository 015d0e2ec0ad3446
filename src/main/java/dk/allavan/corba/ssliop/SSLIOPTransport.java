package dk.allavan.corba.ssliop;

import dk.allavan.corba.iiop.IIOPTransport;

import java.nio.channels.SelectableChannel;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Category;

/**
 * IIOP transport running over an SSLSocket. The subclass also keeps the socket typed as SSLSocket.
 */
class SSLIOPTransport extends IIOPTransport  {

    /* ---------- Logger ---------- */

    private static final Category log = Category.getInstance(SSLIOPTransport.class.getName());


    /* ---------- Variables ---------- */

    SSLSocket sslsocket;


    /* ---------- Implementation ---------- */

    
    
    /**
     * Return the protocol name. "SSLIOP"
     */
    public String protocol() {
        return "SSLIOP";
    }


    /** Return the channel associated with this Transport.
     * Always returns null.
     */
    public SelectableChannel getChannel() {
        // This transport offers no channel for selection, so callers must handle null.
        return null;
    }


    SSLIOPTransport(SSLSocket socket) {
        super(socket);
        this.sslsocket = socket;
    }

}
