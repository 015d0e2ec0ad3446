/*
 * Serves TCP connections over SSL/TLS. It replaces the parent's plain server socket with one that
 * SSLUtil builds from the stored key store, trust store, protocol and security flags. It also
 * completes each accepted socket's handshake before passing the socket on. The parent's accept
 * loop calls connectionEstablished, which blocks the pool thread until the handshake-completed
 * callback fires and then passes the socket to the parent's handler path. The parent's reset
 * creates the socket lazily, and the constructor forces that by setting resetNeeded.
 */
package com.obnefen.eas.tcp;

import com.obnefen.eas.security.ssl.SSLUtil;
import com.obnefen.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

class SSLEndpoint extends SimpleEndpoint implements com.obnefen.eas.api.tcp.SSLEndpoint {

    String protocol;
    String keyStoreManager;
    File keyStoreFile;
    String keyStoreType;
    char[] keyStorePassPhrase;
    File trustStoreFile;
    String trustStoreType;
    char[] trustStorePassword;
    String usernameAttribute;
    Boolean requireConfidentiality;
    Boolean requireIntegrity;
    Boolean requireTrustInServer;
    Boolean requireTrustInClient;

    /**
     * Called from the parent's reset. Port and backlog are boxed because SSLUtil takes Integer
     * values, and the address is passed on as given, null included.
     */
    protected ServerSocket createServerSocket(int port, int backlog, InetAddress localAddress) throws IOException {

        return SSLUtil.getServerSocket(

                new Integer(port),
                new Integer(backlog), localAddress,

                requireConfidentiality,
                requireIntegrity,
                requireTrustInClient,
                requireTrustInServer,

                keyStoreFile,
                keyStoreType,
                keyStorePassPhrase,

                trustStoreFile,
                trustStoreType,
                trustStorePassword,

                protocol);
    }

    /**
     * Overrides the parent's two-argument form as well, so every path in reset yields an SSL
     * server socket. This form binds with no local address.
     */
    protected ServerSocket createServerSocket(int port, int backlog) throws IOException {

        return createServerSocket(port, backlog, null);
    }

    public SSLEndpoint(InetAddress localAddress, Integer sPort,
                       String protocol, String keyStoreManager,
                       String ksType, File ksManagerFactoryFile, char[] ksMFactoryPassword,
                       File tsManagerFactoryFile, String truststoreType, char[] tsMFactoryPassword,
                       ThreadPool threadPool, String usernameAttribute,
                       Boolean requireConfidentiality, Boolean requireIntegrity,
                       Boolean requireTrustInServer, Boolean requireTrustInClient) {

        super(localAddress, sPort.intValue(), threadPool);

        this.protocol = protocol;
        this.keyStoreManager = keyStoreManager;
        this.keyStoreFile = ksManagerFactoryFile;
        this.keyStoreType = ksType;
        this.keyStorePassPhrase = ksMFactoryPassword;
        this.usernameAttribute = usernameAttribute;
        this.requireConfidentiality = requireConfidentiality;
        this.requireIntegrity = requireIntegrity;
        this.requireTrustInServer = requireTrustInServer;
        this.requireTrustInClient = requireTrustInClient;
        this.trustStoreFile = tsManagerFactoryFile;
        this.trustStoreType = truststoreType;
        this.trustStorePassword = tsMFactoryPassword;

        // Marks the server socket as not yet created, so the first getPort or start builds it
        // through reset.
        this.resetNeeded = true;
    }

    void connectionEstablished(Socket socket) throws IOException {

        SSLSocket sslsock = (SSLSocket) socket;


        // This flag is unboxed, so it must be non-null. It only asks for a client certificate; a
        // client that sends none is not rejected here.
        if (this.requireTrustInClient) {

            sslsock.setWantClientAuth(true);
        }

        // A one-element array lets the anonymous listener set a flag that the enclosing method
        // reads. Both sides touch it only while holding the listener's monitor, since "this"
        // inside the listener is the listener itself.
        final boolean[] done = new boolean[1];

        HandshakeCompletedListener listener =

                new HandshakeCompletedListener() {

                    public void handshakeCompleted(HandshakeCompletedEvent event) {

                        synchronized (this) {

                            done[0] = true;
                            notify();
                        }
                    }
                };

        try {

            sslsock.addHandshakeCompletedListener(listener);

            try {

                // A SocketException here closes the socket and returns, so the handler never sees
                // the connection. Any other IOException propagates to the accept task, which logs
                // it and closes the socket.
                sslsock.startHandshake();

            } catch (SocketException ignore) {

                // Handshake failed - do not forward to sub handler.

                sslsock.close();
                return;
            }

            // Wait until the handshake has completed.
            synchronized (listener) {

                // Checking the flag under the same lock covers a callback that fires before wait
                // is reached, and the loop absorbs spurious wakeups. An interrupt is swallowed and
                // waiting resumes.
                while (!done[0]) {

                    try {

                        listener.wait();

                    } catch (InterruptedException ignored) {
                    }
                }
            }

        } finally {

            ((SSLSocket) socket).removeHandshakeCompletedListener(listener);
        }

        super.connectionEstablished(socket);
    }

    public boolean isSecure() {

        return true;
    }
}
