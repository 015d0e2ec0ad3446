/*
 * Runs the server's TCP service by registering a TCPService whose methods create, look up and
 * remove endpoints in the endpoints map, keyed by SimpleEndpoint.EndpointKey. doInit must run
 * first. It registers the service, fetches the thread pool handed to each new endpoint, and builds
 * the MBean factory from which SSL endpoint creation reads key stores. doStart starts every
 * registered endpoint, and an endpoint that gets its handler later is started by
 * addEndpointHandler when the kernlet state is 4. The backlog and port accessors expose the
 * registered endpoints by port number.
 */
package com.obnefen.eas.tcp;

import com.obnefen.eas.api.mbeans.factory.MBeanFactory;
import com.obnefen.eas.api.service.DuplicateEndpointException;
import com.obnefen.eas.api.service.NoSuchEndpointException;
import com.obnefen.eas.api.service.TCPService;
import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.api.tcp.EndpointHandler;
import com.obnefen.eas.security.SSLKeyStore;
import com.obnefen.eas.security.SecurityResourceMOMBean;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.util.ThreadPool;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;

import org.apache.log4j.Category;

public class TCPKernlet extends AbstractEASKernlet {

    static final Category log = Category.getInstance(TCPKernlet.class);

    /**
     * Maps EndpointKey to Endpoint. Because a null-address key matches any address on the same
     * port, a lookup with a null address also finds an endpoint bound to a specific address.
     */
    HashMap endpoints = new HashMap();
    ThreadPool threadPool;
    MBeanServer mBeanServer;
    TCPServiceImpl service;

    public TCPKernlet() {

        setRunLevel(3);
        setName("TCP");
    }

    public void setBacklog(String port, int i) {

        // Looks up by port with a null address, which matches an endpoint on any address. The port
        // string must parse as an integer and name a registered endpoint.
        Endpoint endpoint =
                service.getEndpoint(null, Integer.parseInt(port));

        endpoint.setBacklog(i);
    }

    public int getBacklog(String port) {

        Endpoint endpoint =
                service.getEndpoint(null, Integer.parseInt(port));

        return endpoint.getBacklog();
    }

    /**
     * The order follows HashMap iteration and is unspecified. Calling getPort on an endpoint still
     * at port 0 binds its socket.
     */
    public String[] getPorts() {

        Endpoint[] eps =
                (Endpoint[]) endpoints.values().toArray(new Endpoint[0]);

        String[] result = new String[eps.length];

        for (int i = 0; i < eps.length; i++) {

            result[i] = "" + eps[i].getPort();
        }

        return result;
    }

    protected void doInit() throws KernletInitException {

        super.doInit();

        try {

            service = new TCPServiceImpl();

            ((BeanContextServices) getBeanContext()).addService(TCPService.class,
                    service);

        } catch (Exception ex) {

            log.error("Unable to add TCPKernlet as service", ex);
        }

        try {

            // The pool named "DefaultHTTPThreadPool" runs every endpoint's accept tasks. A failed
            // lookup is only logged, which leaves threadPool null for endpoints created later.
            threadPool = (ThreadPool) ((BeanContextServices) getBeanContext()).getService(this,
                    this, ThreadPoolService.class, "DefaultHTTPThreadPool", this);

        } catch (TooManyListenersException ex) {

            log.error("Unable to lookup ThreadPool service", ex);
        }

        if (threadPool == null) {

            log.error("Unable to lookup ThreadPool service");
        }

        if (this.threadPool == null) {

            log.error("Unable to lookup ThreadPool service");
        }

        mBeanServer = getJ2EEManagementService().getMBeanServer();

        // getOrCreateSSLEndpoint reaches the security resources through this factory, so SSL
        // endpoints can only be created after this line has run.
        factory = new MBeanFactory(Util.getDomainName(), Util.getServerName(), mBeanServer);
    }

    protected void doStart() throws KernletStartException {

        super.doStart();

        // Each start queues that endpoint's own accept task on its pool.
        Iterator itor = endpoints.values().iterator();

        while (itor.hasNext()) {

            ((SimpleEndpoint) itor.next()).start();
        }
    }

    protected void doConfigure() throws KernletConfigurationException {

    }

    /**
     * The file of a key or trust store; a local store's path is relative to the server's config
     * directory.
     */
    static File storeFile(SSLKeyStore store) {

        return store.isLocal() ? new File(Util.getConfigDir(), store.getPath()) : new File(store.getPath());
    }

    protected void serviceRevoked(Class cls) {

        // Clearing the field only affects endpoints created afterwards; endpoints already created
        // keep the pool they were given.
        if (cls == ThreadPool.class) {

            threadPool = null;
        }

        super.serviceRevoked(cls);
    }

    class TCPServiceImpl implements TCPService, BeanContextServiceProvider {

        public Endpoint getEndpoint(InetAddress localAddress, int port) {

            // An endpoint created for port 0 is registered under the port it later binds, so 0 has
            // no key and the lookup is skipped.
            if (port == 0) {

                return null;
            }

            SimpleEndpoint.EndpointKey key = new SimpleEndpoint.EndpointKey(localAddress, port);
            Endpoint ep = (Endpoint) TCPKernlet.this.endpoints.get(key);

            return ep;
        }

        public Endpoint getOrCreateEndpoint(InetAddress localAddress, int port) {

            SimpleEndpoint.EndpointKey key = null;
            Endpoint ep = null;

            // Port 0 always creates a new endpoint. Its key is then taken from getPort, which
            // binds a free port, so a request for port 0 is stored under (address, 49152) when the
            // system picks 49152.
            if (port != 0) {

                key = new SimpleEndpoint.EndpointKey(localAddress, port);
                ep = (Endpoint) TCPKernlet.this.endpoints.get(key);
            }

            if (ep == null) {

                ep = new SimpleEndpoint(localAddress, port, threadPool);

                if (log.isDebugEnabled()) {

                    log.debug("Creating endpoint for " + localAddress + ":" + port);
                }

                if (key == null) {

                    key = new SimpleEndpoint.EndpointKey(localAddress, ep.getPort());
                }

                TCPKernlet.this.endpoints.put(key, ep);
            }

            return ep;
        }

        public Endpoint getOrCreateSSLEndpoint(InetAddress localAddress,
                                               Integer port, String protocol,
                                               String keyStoreManager,
                                               String keyStoreType,
                                               String keyStoreResId,
                                               String trustStoreResId,
                                               Boolean requireConfidentiality,
                                               Boolean requireIntegrity,
                                               Boolean requireTrustInClient,
                                               Boolean requireTrustInServer)
                throws Exception {

            SimpleEndpoint.EndpointKey key = null;
            Endpoint ep = null;

            if (port != null) {

                key = new SimpleEndpoint.EndpointKey(localAddress, port.intValue());
                ep = (Endpoint) TCPKernlet.this.endpoints.get(key);
            }

            if (ep == null) {

                SecurityResourceMOMBean factoryMOMBean =
                        TCPKernlet.this.factory.getSecurityResourceMOMBean();

                // Both store ids are resolved through the security resource MBean. Each store's
                // password is copied into a char array, and its file is resolved by storeFile.
                SSLKeyStore ksMOMBean =
                        factoryMOMBean.getSSLKeyStore(keyStoreResId);
                SSLKeyStore tstoreMOMBean =
                        factoryMOMBean.getSSLKeyStore(trustStoreResId);

                // The constructor takes requireTrustInServer before requireTrustInClient, the
                // reverse of this method's parameter order, and the arguments below follow the
                // constructor. "cn" is passed as the username attribute.
                ep = new SSLEndpoint(localAddress, port, protocol, keyStoreManager,

                        // Keystore

                        ksMOMBean.getType(),
                        storeFile(ksMOMBean),
                        ksMOMBean.getPassword().toCharArray(),

                        // Truststore

                        storeFile(tstoreMOMBean),
                        tstoreMOMBean.getType(),
                        tstoreMOMBean.getPassword().toCharArray(),

                        // Thread pool

                        threadPool,

                        // Common name

                        "cn",

                        // Security

                        requireConfidentiality,
                        requireIntegrity,
                        requireTrustInServer,
                        requireTrustInClient);

                if (log.isDebugEnabled()) {

                    log.debug("Creating SSL endpoint for " + localAddress + ":" + port);
                }

                if (key == null) {

                    key = new SimpleEndpoint.EndpointKey(localAddress, ep.getPort());
                }

                TCPKernlet.this.endpoints.put(key, ep);

            } else if (!(ep instanceof SSLEndpoint)) {

                // An existing non-SSL endpoint on the same key cannot serve SSL, so the call fails
                // instead of returning it. An existing SSLEndpoint is returned as is, and the new
                // store and flag arguments are not applied to it.
                throw new IllegalStateException("Address " + localAddress
                        + ", port " + port
                        + " already bound to "
                        + "non-SSL endpoint");
            }

            return ep;
        }

        public void removeEndpoint(InetAddress localAddress, int port)
                throws NoSuchEndpointException {

            SimpleEndpoint.EndpointKey key = new SimpleEndpoint.EndpointKey(localAddress, port);
            // Removed from the map before it is stopped, so later lookups no longer find it. An
            // unknown key throws, with a null address shown as "*".
            Endpoint ep = (Endpoint) endpoints.remove(key);

            if (ep == null) {

                throw new NoSuchEndpointException((localAddress == null ?
                        "*" : localAddress.toString()) + ":" + port);
            }

            ((SimpleEndpoint) ep).stop();
        }

        public void addEndpointHandler(Endpoint endpoint, EndpointHandler endpointHandler) throws DuplicateEndpointException {

            if (log.isDebugEnabled()) {

                log.debug("addEndpointHandler(" + endpoint + " -> " + endpointHandler);
            }

            // Only one handler is allowed per endpoint; a second one fails until
            // removeEndpointHandler clears the first.
            if (endpoint.getHandler() != null) {

                throw new DuplicateEndpointException("Conflict on endpoint " + endpoint);
            }

            endpoint.setHandler(endpointHandler);

            // The endpoint is started here only in state 4. In other states it waits for doStart
            // to start it along with the rest.
            if (TCPKernlet.this.getState() == 4) {

                ((SimpleEndpoint) endpoint).start();
            }
        }

        /**
         * Stops accepting first, then clears the handler. The endpoint stays in the map and can
         * take a new handler, which restarts it when the kernlet state is 4.
         */
        public void removeEndpointHandler(Endpoint endpoint) {

            ((SimpleEndpoint) endpoint).stop();

            endpoint.setHandler(null);
        }

        public Iterator getCurrentServiceSelectors(BeanContextServices bcs,
                                                   Class c) {
            return new ArrayList().iterator();
        }

        public Object getService(BeanContextServices bcs, Object o, Class c,
                                 Object o1) {
            // Every request for the service returns this same instance, whatever selector is
            // given.
            return this;
        }

        public void releaseService(BeanContextServices bcs, Object o, Object o1) {
        }
    }

    /**
     * Set in doInit and read by getOrCreateSSLEndpoint to reach the SSL key store resources.
     */
    private MBeanFactory factory;
}
