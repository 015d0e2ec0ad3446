package com.obnefen.eas.api.container;

import com.obnefen.kernlet.KernletEvent;

import java.beans.beancontext.BeanContextServiceProvider;

/**
 * Interface for a SystemContainer instance.
 * The object keeps state for the entire component container system
 * in the environment.
 */
public interface SystemContainer extends ServerSideContainer {
    /**
     * Returns a list of J2EEComponentContainer instances.
     *
     */
    public J2EEComponentContainer[] getComponentContainers();

    /**
     * Name of the security realm configured for the container system.
     */
    public String getSecurityRealm();

    /**
     * Strategy to be used to inflate all deflated directories.
     *
     * @return the name of the inflate strategy e.g. "HARD" or "SOFT"
     */
    public String getVolumeInflateStrategy();


    /**
     * Set the inflate strategy to be used for initializing all
     * volumes on system start.
     *
     * @param strategy the new inflate strategy e.g. "HARD" or "SOFT"
     */
    public void setVolumeInflateStrategy(String strategy);


    /**
     * Returns the current classloading isolation level.
     * 1 means no isolation, 2 means kernel
     * classloader isolation, and 3 means complete isolation.
     *
     * @return the isolation level
     */
    public int getClassLoaderIsolationLevel();

    /**
     * Sets the current classloading isolation level.
     * 1 means no isolation, 2 means kernel
     * classloader isolation, and 3 means complete isolation.
     *
     * @param level the new isolation level
     */
    public void setClassLoaderIsolationLevel(int level);

    /**
     * Get the clustering state of this server. If the server is
     * clustering it must have a unique cluster name.
     *
     * @return <code>true</code> if the server is clustering.
     */
    public boolean isClustered();

    /**
     * The current name of the cluster this server participates in.
     *
     * @return return a unique cluster name or <code>null</code> in case
     *         the server is not clustering.
     */
    public String getClusterName();

    /**
     * Restart the system from scratch.
     * All components will be removed and activated again.
     *
     * @throws Exception
     */
    public void restart() throws Exception;


    /**
     * Register a component message provider instance
     *
     * @param prov   provider implementation
     */
    public void registerInboundMessagingProvider(BeanContextServiceProvider prov);


    /**
     * Release an already registered component message provider instance
     *
     * @param prov   provider implementation
     */
    public void releaseInboundMessagingProvider(BeanContextServiceProvider prov);


    /**
     * Notify the listeners that the system has been started.
     */
    public final class SystemStartedEvent extends KernletEvent {
        /**
         * The started container is handed to KernletEvent as the event's origin for listeners.
         */
        public SystemStartedEvent(SystemContainer sc) {
            super(sc);
        }
    }
}
