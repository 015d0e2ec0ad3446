/*
 * Listens on one TCP port through a pool-driven accept loop and hands each accepted socket to an
 * EndpointHandler. reset builds the server socket lazily whenever resetNeeded is set. getPort,
 * start and stop all read or change that flag and the serverSocket field, and subclasses change
 * how the socket is made by overriding createServerSocket. start queues a task that accepts one
 * connection, requeues itself, then handles the socket, so the loop runs until stop closes the
 * socket and clears the field. EndpointKey is the map key under which endpoints are registered,
 * with a null address acting as a wildcard.
 */
package com.obnefen.eas.tcp;

import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.api.tcp.EndpointHandler;
import com.obnefen.eas.util.Util;
import com.obnefen.util.Command;
import com.obnefen.util.ThreadPool;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Category;

class SimpleEndpoint implements Endpoint {

    static final Category log = Category.getInstance(SimpleEndpoint.class);

    InetAddress localAddress;
    int port;
    /**
     * Passed to createServerSocket on each reset, so a change made through setBacklog only takes
     * effect when the socket is next rebuilt.
     */
    int backlog = 100;
    /**
     * True while serverSocket must be built or rebuilt before accepting. reset clears it only
     * after a successful bind.
     */
    boolean resetNeeded;
    ServerSocketFactory serverSocketFactory;
    ServerSocket serverSocket;
    ThreadPool threadPool;
    EndpointHandler handler;

    static class EndpointKey {

        InetAddress localAddress;
        int port;

        public EndpointKey(InetAddress localAddress, int port) {

            this.localAddress = localAddress;
            this.port = port;
        }

        public int hashCode() {

            if (localAddress == null) {

                return port;
            }

            // Only the port is hashed, because a null address equals any address.
            return port;
        }

        public boolean equals(Object other) {

            if (!(other instanceof EndpointKey)) {

                return false;
            }

            EndpointKey ek = (EndpointKey) other;

            if (localAddress != null
                    && ek.localAddress != null
                    && !localAddress.equals(ek.localAddress)) {

                return false;
            }

            if (port == ek.port) {

                return true;
            }

            return false;
        }
    }

    SimpleEndpoint(InetAddress localAddress, int port, ThreadPool threadPool) {

        this.localAddress = localAddress;
        this.port = port;
        this.threadPool = threadPool;

        // Creates plain sockets by default. SSLEndpoint changes socket creation by overriding
        // createServerSocket, not by replacing this factory.
        this.serverSocketFactory = ServerSocketFactory.getDefault();
    }

    /**
     * Get the local address of this endpoint.
     */

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Get the port.
     */

    public int getPort() {

        // Port 0 asks the system for a free port: reset binds it, and the bound number, say 49152,
        // replaces 0, so later calls and the caller's map key use 49152. If the bind fails, 0 is
        // returned.
        if (port == 0) {

            resetNeeded = true;
            reset();

            // Keeps the chosen port, so a later start() binds the same one again.
            if (serverSocket != null) {

                port = serverSocket.getLocalPort();
            }
        }

        return port;
    }

    /**
     * Set the backlog for the server socket.
     */

    public void setBacklog(int i) {

        backlog = i;
    }

    /**
     * Get the backlog.
     */

    public int getBacklog() {

        return backlog;
    }

    /**
     * Indicate whether the communication on this endpoint is secure,
     * i.e. confidential and/or guaranteed with respect to content integrity.
     */

    public boolean isSecure() {

        return false;
    }

    /**
     * Indicate whether the communication from the remote party is local
     * (internal) or external.
     */

    public boolean isLocal() {

        return true;
    }

    /**
     * Synchronized with stop so a rebuild and a shutdown cannot interleave. Any old socket is
     * closed before binding, because the new one uses the same port.
     */
    private synchronized void reset() {

        if (!resetNeeded) {

            return;
        }

        if (serverSocket != null) {

            try {

                serverSocket.close();

            } catch (IOException ex) {

                log.error("cannot close server socket", ex);
            }
        }

        try {

            if (log.isDebugEnabled()) {

                log.debug("Creating ServerSocket on port "
                        + port + ", backlog: " + backlog
                        + ", local address: " + (localAddress != null ?
                        localAddress.toString() : "*"));
            }

            // Binding follows the server-wide interface setting, not the localAddress field, which
            // appears here only in the debug message. Unless Util allows any interface, the socket
            // is bound to the host name Util returns.
            String configuredNetworkInterface =
                    Util.acceptOnAnyInterface() ? null : Util.getLocalHost();

            if (configuredNetworkInterface != null) {

                InetAddress inetAddress =
                        InetAddress.getByName(configuredNetworkInterface);

                serverSocket = createServerSocket(port, backlog, inetAddress);

            } else {

                serverSocket = createServerSocket(port, backlog);
            }

            // Reached only after a successful create. On either failure the flag stays set, so the
            // next start or getPort tries to bind again.
            resetNeeded = false;
        } catch (BindException ex) {

            log.error("Could not bind to port " + port
                    + " - it may be in use: " + ex.getMessage(), ex);

        } catch (IOException ex) {

            log.error("Could not bind to port " + port
                    + " - it may be in use: " + ex.getMessage(), ex);
        }
    }

    protected ServerSocket createServerSocket(int port, int backlog)
            throws IOException {

        return serverSocketFactory.createServerSocket(port, backlog);
    }

    protected ServerSocket createServerSocket(final int port,
                                              final int backlog, final InetAddress localAddress)
            throws IOException {

        if (localAddress == null) {

            return serverSocketFactory.createServerSocket(port, backlog);
        }

        return serverSocketFactory.createServerSocket(port, backlog,
                localAddress);
    }

    void start() {

        if (log.isDebugEnabled()) {

            log.debug("Starting endpoint " + this);
        }

        // A socket getPort() already bound for port 0 is kept, so connections queued on it are
        // not reset.
        resetNeeded = resetNeeded || serverSocket == null;

        // Each run of the task accepts one connection. The task is queued again in the finally
        // block before the socket is handled, so the next accept is scheduled even if handling is
        // slow or fails.
        threadPool.executeLater(new Command() {

            public void execute() {

                Socket socket = null;

                if (resetNeeded) {
                    reset();
                }

                // A failed bind leaves serverSocket null and the task ends here without requeueing
                // itself; only a later start tries again.
                if (serverSocket == null) {

                    return;
                }

                try {

                    if (log.isDebugEnabled()) {

                        log.debug("Accepting on endpoint " + SimpleEndpoint.this);
                    }

                    socket = serverSocket.accept();

                    if (log.isDebugEnabled()) {

                        log.debug("Connect on endpoint " + SimpleEndpoint.this);
                    }

                } catch (Exception ex) {

                    // After stop() the closed socket makes accept() throw; that is not logged.
                    ServerSocket current = serverSocket;
                    if (current != null && !current.isClosed()) {

                        log.error("Accepting on endpoint " + SimpleEndpoint.this, ex);
                    }

                    if (socket != null) {

                        try {

                            socket.close();

                        } catch (IOException e1) {

                            log.error("Handling socket exception", e1);
                        }
                    }

                } finally {

                    // Requeues even after an accept error, so one failed accept does not end the
                    // loop. After stop, the requeued run finds serverSocket null and returns.
                    threadPool.executeLater(this);
                }

                if (socket != null) {

                    try {

                        // Any Throwable from the handler path, including an SSL handshake error
                        // that is not a SocketException, is logged and the socket is closed. The
                        // already requeued accept is unaffected.
                        connectionEstablished(socket);

                    } catch (Throwable t) {

                        log.error("execute", t);

                        try {

                            socket.close();

                        } catch (IOException e1) {

                            log.error("Closing socket", e1);
                        }
                    }
                }
            }
        });
    }

    /**
     * SSLEndpoint overrides this to finish its handshake first. The handler is called without a
     * null check, so it must be set by then.
     */
    void connectionEstablished(Socket socket) throws IOException {

        handler.connectionEstablished(socket, this);
    }

    /**
     * Closing makes a pending accept() throw. The requeued task then finds serverSocket null and
     * stops; a task that has not made its socket yet makes none.
     */
    synchronized void stop() {

        // Cleared first so a queued task does not rebuild the socket that is being shut down.
        resetNeeded = false;

        if (serverSocket != null) {
            try {

                serverSocket.close();

            } catch (IOException ex) {

                log.error("Closing server socket", ex);
            }
        }

        serverSocket = null;
    }

    /**
     * Set the handler for the endpoint.
     */

    public void setHandler(EndpointHandler handler) {

        this.handler = handler;
    }

    /**
     * Get the current handler for the endpoint.
     */

    public EndpointHandler getHandler() {

        return handler;
    }

    public String toString() {

        if (localAddress == null) {

            // A null address prints as "*" with no separator, for example
            // "com.obnefen.eas.tcp.SimpleEndpoint*:8080".
            return this.getClass().getName()
                    + (localAddress == null ? "*" : localAddress.toString())
                    + ":" + port;
        }

        return this.getClass().getName() + ":" + localAddress + ":" + port;
    }
}
